/*
 * Envelope for a Category list; toString calls toString on both fields, so either one being null
 * throws NullPointerException.
 */
package com.jalbezo.liuhaizi.model;

import java.util.List;

/**
 * @see Category
 * 
 *
 */
public class Menus {
	
	public List<Category> data;
	public CommonHttpResult meta;

	@Override
	public String toString() {
		return data.toString() +"---" + meta.toString();
	}
}
