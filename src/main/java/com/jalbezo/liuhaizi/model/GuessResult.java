/*
 * Envelope holding a list of Merchandise items with the status meta.
 */
package com.jalbezo.liuhaizi.model;

import java.util.List;

public class GuessResult {

	public CommonHttpResult meta;
	public List<Merchandise> data;
}
