/*
 * Envelope pairing the favorite action payload with the status meta.
 */
package com.jalbezo.liuhaizi.model;

public class FavorateResult {

	public CommonHttpResult meta;
	public FavorateData data;

}
