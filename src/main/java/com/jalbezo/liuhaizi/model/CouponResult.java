/*
 * Envelope for a coupon list; toString prints the list and the meta block together.
 */
package com.jalbezo.liuhaizi.model;

import java.util.List;

public class CouponResult {

	public CommonHttpResult meta;
	public List<Coupon> data;
	
	@Override
	public String toString() {
		return "CouponResult [data=" + data + ", meta=" + meta + "]";
	}
	
}
