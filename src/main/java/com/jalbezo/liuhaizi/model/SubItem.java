/*
 * Child entry of a nearby result, holding title, image and link strings.
 */
package com.jalbezo.liuhaizi.model;

public class SubItem {


	public String title;
	public String img;
	public String url;
}
