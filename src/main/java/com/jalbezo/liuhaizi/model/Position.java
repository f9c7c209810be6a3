/*
 * Latitude and longitude pair, both held as strings rather than numbers.
 */
package com.jalbezo.liuhaizi.model;

/**
 * 商品对应的经纬度
 * 
 * 
 */
public class Position {

	public String lat;
	public String lon;
}
