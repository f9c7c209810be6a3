/*
 * Envelope pairing the update info with the status meta.
 */
package com.jalbezo.liuhaizi.model;

public class UpdateResult {


	public Update data;
	public CommonHttpResult meta;
}
