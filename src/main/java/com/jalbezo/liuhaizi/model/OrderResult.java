/*
 * Envelope pairing a single Order with the status meta.
 */
package com.jalbezo.liuhaizi.model;

public class OrderResult {

	public CommonHttpResult meta;
	public Order data;
}
