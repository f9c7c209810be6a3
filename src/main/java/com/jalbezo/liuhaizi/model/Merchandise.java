/*
 * An item listing as parsed from JSON, with nearly every field kept as a string, including prices,
 * coordinates, dates and counts. Many fields are bound to snake_case server keys through
 * JSONField, while isChecked and favorite are plain booleans carrying extra flags beside the
 * server data.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class Merchandise {

	public String MySQL_tableName;
	public String tid;
	public String bid;
	public String cid;

	@JSONField(name = "item_id")
	public String id;
	@JSONField(name = "picture")
	public String pic;
	@JSONField(name = "title")
	public String name;
	@JSONField(name = "subtitle")
	public String subTitle;
	public String description;
	/**
	 * Prices stay strings, so any arithmetic needs parsing first; a value like 12.50 must be
	 * turned into a number before comparing or summing.
	 */
	@JSONField(name = "original_price")
	public String originalPrice;
	@JSONField(name = "discount_price")
	public String discountPrice;
	public String sold;
	public String address;
	@JSONField(name = "coordinate_lat")
	public String lat;
	@JSONField(name = "coordinate_lng")
	public String lng;
	public String geohash;
	public String distance;
	public String mobile;
	public String details;
	@JSONField(name = "deadline_start")
	public String deadlineStart;
	@JSONField(name = "deadline_end")
	public String deadlineEnd;
	@JSONField(name = "view_num")
	public String viewNum;
	@JSONField(name = "buy_num")
	public String buyNum;
	@JSONField(name = "comment_num")
	public String commentNum;
	@JSONField(name = "created_at")
	public String createdAt;
	@JSONField(name = "updated_at")
	public String updatedAt;
	@JSONField(name = "add_userid")
	public String addUserId;
	@JSONField(name = "validaty_end_time")
	public String validatyEndTime;
	public String enable;
	@JSONField(name = "validaty_data")
	public String validatyData;
	public String validaty;
	@JSONField(name = "person_in_charge")
	public String personInCharge;
	@JSONField(name = "project_title")
	public String projectTitle;
	@JSONField(name = "contract_num")
	public String contractNum;
	public List<String> tags;
	@JSONField(name = "score")
	public int rating;
	public boolean isChecked;

	public boolean favorite;

	/**
	 * Prints under the label Guess and omits several fields, among them tid, bid, cid, subTitle
	 * and both booleans.
	 */
	@Override
	public String toString() {
		return "Guess [id=" + id + ", pic=" + pic + ", name=" + name
				+ ", description=" + description + ", originalPrice="
				+ originalPrice + ", discountPrice=" + discountPrice
				+ ", sold=" + sold + ", address=" + address + ", lat=" + lat
				+ ", lng=" + lng + ", geohash=" + geohash + ", mobile="
				+ mobile + ", details=" + details + ", deadlineStart="
				+ deadlineStart + ", deadlineEnd=" + deadlineEnd + ", viewNum="
				+ viewNum + ", buyNum=" + buyNum + ", commentNum=" + commentNum
				+ ", createdAt=" + createdAt + ", updatedAt=" + updatedAt
				+ ", tags=" + tags + ", scroe=" + rating + ", distance="
				+ distance + "]";
	}

}
