/*
 * Location payload made of a nested Gps address breakdown plus the current city name and code, all
 * kept as strings and printable through toString.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

public class GpsData {

	public Gps gps;
	@JSONField(name = "current_city")
	public String currentCity;
	@JSONField(name = "current_city_code")
	public String currentCityCode;
	
	@Override
	public String toString() {
		return "GpsData [gps=" + gps + ", currentCity=" + currentCity
				+ ", currentCityCode=" + currentCityCode + "]";
	}
	
	/**
	 * Inner class, so each instance belongs to an enclosing GpsData.
	 */
	public class Gps{
		public String address;
		public String province;
		public String city;
		@Override
		public String toString() {
			return "Gps [address=" + address + ", province=" + province
					+ ", city=" + city + "]";
		}
	}
}
