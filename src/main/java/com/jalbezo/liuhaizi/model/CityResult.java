/*
 * Response envelope pairing a city payload with the common status block in meta.
 */
package com.jalbezo.liuhaizi.model;

public class CityResult {

	public CityD data;
	public CommonHttpResult meta;
	
}
