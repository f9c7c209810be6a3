/*
 * Envelope holding a list of Orders rows with the status meta.
 */
package com.jalbezo.liuhaizi.model;

import java.util.List;

public class OrdersResult {

	public CommonHttpResult meta;
	public List<Orders> data;
}
