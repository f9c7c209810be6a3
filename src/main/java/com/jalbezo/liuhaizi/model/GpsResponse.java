/*
 * Envelope for the location payload; toString prints data and meta together.
 */
package com.jalbezo.liuhaizi.model;

public class GpsResponse {

	public CommonHttpResult meta;
	public GpsData data;
	@Override
	public String toString() {
		return "GpsResponse [data=" + data + ", meta=" + meta + "]";
	}
}
