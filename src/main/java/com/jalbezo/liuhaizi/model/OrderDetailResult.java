/*
 * Envelope for one order's detail, holding item data, pricing strings, a voucher list and a refund
 * flag from can_refund.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class OrderDetailResult {

	public CommonHttpResult meta;
	public OrderDetail data;

	public class OrderDetail {
		@JSONField(name = "item_id")
		public String itemId;
		public String order;
		public String time;
		public String title;
		public String picture;
		public String description;
		public String price;
		public String count;
		public String total;
		public List<Voucher> vouchers;
		
		@JSONField(name = "can_refund")
		public boolean canRefund;

		/**
		 * Voucher code with its expiry and a status string.
		 */
		public class Voucher {
			public String voucher;
			public String expiry;
			public String statu;
		}
	}

	/**
	 * Each constant carries a Chinese display label in the public value field.
	 */
	public enum State {
		NO＿CONSUME("未消费"), CONSUMED("已消费"), REFUND("已退款"), REFUNDING("退款中");
		public String value;

		State(String value) {
			this.value = value;
		}
	}
}
