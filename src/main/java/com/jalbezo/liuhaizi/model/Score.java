/*
 * One points history entry: amount from integrals, time as date, and type as the title.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

public class Score {

	@JSONField(name = "integrals")
	public String score;
	@JSONField(name = "time")
	public String date;
	@JSONField(name = "type")
	public String title;
}
