/*
 * Status block that the response envelopes in this package carry beside their payload.
 */
package com.jalbezo.liuhaizi.model;

/**
 * 网络返回的结果，目前只解我们服务器返回Http结果
 * 
 * 
 */
public class CommonHttpResult {

	/**
	 * Numeric status code reported by the server, with msg holding its text.
	 */
	public int code;
	public String msg;
}
