/*
 * Envelope for a list of nearby entries, each with a title, link, icon, an image from the img key
 * and nested SubItem entries.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class NearBy {
	
	public ArrayList<Result> data;
	public CommonHttpResult meta;
	
	public class Result {
		public String title;
		public String url;
		public String icon;
		
		@JSONField(name = "img")
		public String image;
		@JSONField(name = "sub_item")
		public ArrayList<SubItem> subItems;
	}
}
