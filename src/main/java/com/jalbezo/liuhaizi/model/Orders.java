/*
 * One order row in a list, mixing server keys such as real_pay and use_coupon with local selection
 * state. can_delete starts true, so a row stays deletable unless the JSON sets it false.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

public class Orders {

	@JSONField(name = "item_id")
	public String itemId;
	public String name;
	public String order;
	public String count;
	public String denomination;
	@JSONField(name = "coupon_id")
	public String couponId;
	@JSONField(name = "real_pay")
	public String realPrice;
	@JSONField(name = "use_coupon")
	public String isUseCoupon;
	@JSONField(name = "purpose_name")
	public String comboName;
	@JSONField(name = "purpose_id")
	public String comboId;
	public String refund_statu;
	public String total;
	public boolean can_delete = true;
	public String picture;
	/**
	 * Integer status, while refund_statu stays a string.
	 */
	public int statu;
	
	public boolean isSelected;
	
	public boolean canDelete(){
		return can_delete;
	}
}
