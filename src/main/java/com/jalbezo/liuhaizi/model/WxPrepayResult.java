/*
 * Envelope whose payload holds the prepay identifier read from the prepay_id key.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

public class WxPrepayResult {
	
	public CommonHttpResult meta;
	public WxPrepay data;
	
	public class WxPrepay{
		@JSONField(name = "prepay_id")
		public String prepayId;
	}

}
