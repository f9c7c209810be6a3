/*
 * Envelope for points; Data holds the total read from integrals and a list of Score details.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ScoreResult {
	
	public CommonHttpResult meta;
	public Data data;
	
	public class Data{
		@JSONField(name = "integrals")
		public String totalScore;
		public List<Score> details;
	}

}
