/*
 * A related item entry; the subtitle key fills category, and sold and score parse into ints,
 * unlike the string counts in Merchandise.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

public class Related {

	@JSONField(name = "item_id")
	public String id;
	@JSONField(name = "title")
	public String name;
	@JSONField(name = "picture")
	public String image;
	@JSONField(name = "subtitle")
	public String category;
	public String distance;
	@JSONField(name = "sold")
	public int sold_num;
	@JSONField(name = "score")
	public int rating;
}
