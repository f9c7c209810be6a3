/*
 * Envelope whose payload holds one boolean read from the can_pay key.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

public class UserCanBuyResult {

	public CommonHttpResult meta;
	public UserCanBuy data;
	
	public class UserCanBuy{
		@JSONField(name = "can_pay")
		public boolean isCanPay; 
	}
}
