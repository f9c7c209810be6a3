/*
 * One order summary; its identifier comes from the indent key and all amounts are strings. State
 * lists five stages, while the state field itself holds a string.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

public class Order {

	@JSONField(name = "indent")
	public String id;
	@JSONField(name = "real_pay")
	public String realPay;
	public String totalPrice;
	public String productName;
	public String productImageUrl;
	public String count;
	public String state;
	public boolean isSelected;

	public enum State {
		NO_PAY, NO_CONSUME, CONSUMED, REFUNDING, REFUNDED,
	}
}
