/*
 * One coupon entry parsed from JSON, with every value, amounts and expiry included, kept as a
 * string.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

public class Coupon {


	public String denomination;
	public String expiry;
	@JSONField(name = "enable_use")
	public String enableUse;
	public String status;
	@JSONField(name = "coupon_id")
	public String couponId;
	
	/**
	 * Leaves couponId out of the printed form, so two coupons may print identically.
	 */
	@Override
	public String toString() {
		return "Coupon [denomination=" + denomination + ", expiry=" + expiry
				+ ", enableUse=" + enableUse + ", status=" + status + "]";
	}
	
}
