/*
 * Maps a favorite action code to a Chinese confirmation message through a static lookup table
 * filled once when the class loads.
 */
package com.jalbezo.liuhaizi.model;

import java.util.HashMap;

public class FavorateData {

	public static final String created = "create";
	public static final String deleted = "delete";
	public static HashMap<String, String> map = new HashMap<String, String>();
	
	public String action;

	static {
		map.put(created, "添加成功");
		map.put(deleted, "删除成功");
	}
	
	/**
	 * Returns null for any key other than the two registered action codes, null included.
	 */
	public static String getResult(String key) {
		return map.get(key);
	}
}
