/*
 * Response envelope for one item's detail page. Detail nests the item's purchase options as Combo
 * objects, its location as a Position, related items as Related and reviews as Comment, with many
 * fields bound to differently named JSON keys.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class DetailResult {
	public CommonHttpResult meta;
	public Detail data;

	public class Detail {
		public String id;
		public String title;
		public ArrayList<String> tags;
		public ArrayList<String> pictures;
		@JSONField(name = "purpose")
		public ArrayList<Combo> combos;
		@JSONField(name = "original_price")
		public double origPrice;
		@JSONField(name = "discount_price")
		public double discountPrice;
		public String description;
		public String mobile;
		public String address;
		public Position location;
		public String distance;
		@JSONField(name = "buy_num")
		public String soldCount;
		@JSONField(name = "comment_num")
		public String commentNum;
		public int score;
		@JSONField(name = "sample_instructions")
		public String notice;
		@JSONField(name = "sample_detail")
		public String detail;
		@JSONField(name = "detail_link")
		public String urlDetail;
		@JSONField(name = "instruction_link")
		public String ulrNotice;
		@JSONField(name = "is_favorite")
		public boolean isFavorite;
		@JSONField(name = "likes")
		public ArrayList<Related> relates;
		public ArrayList<Comment> comments;
	}
}
