/*
 * Serializable purchase option holding an id, name, description and a price that is filled from
 * the JSON key discount_price.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class Combo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	@JSONField(name = "discount_price")
	public double price;
	public String description;
}
