/*
 * Payment response carrying issued voucher strings and an integer integral count.
 */
package com.jalbezo.liuhaizi.model;

import java.util.ArrayList;

public class PayResult {

	public CommonHttpResult meta;
	public Result data;
	
	public class Result{
		public ArrayList<String> vouchers;
		public int integral;
	}
}
