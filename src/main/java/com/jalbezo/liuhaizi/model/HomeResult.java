/*
 * Envelope pairing the home screen payload with the status meta.
 */
package com.jalbezo.liuhaizi.model;

public class HomeResult {

	public HomeData data;
	public CommonHttpResult meta;
	
}
