/*
 * A single review as parsed from JSON, with most fields renamed from server keys and the reviewer
 * nested as a User object.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class Comment {

	public String comment_id;
	@JSONField(name = "item_id")
	public String itemId;
	@JSONField(name = "item_name")
	public String productName;
	@JSONField(name = "score")
	public int rating;
	@JSONField(name = "content")
	public String comment;
	@JSONField(name = "time")
	public String commitDate;
	@JSONField(name = "comment_pictures")
	public ArrayList<String> image_list;
	
	public User consumer;
	
}
