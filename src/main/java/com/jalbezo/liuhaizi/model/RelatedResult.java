/*
 * Envelope holding a list of Related items with the status meta.
 */
package com.jalbezo.liuhaizi.model;

import java.util.ArrayList;

public class RelatedResult {

	public CommonHttpResult meta;
	public ArrayList<Related> data;
}
