/*
 * Serializable settings for a date picker: chosen day, start date, day range and a title.
 */
package com.jalbezo.liuhaizi.model;

import java.io.Serializable;
import java.util.Calendar;

public class DatepickerParam implements Serializable {

	/**
	 * Null calendars and a zero range are the defaults until a caller sets them.
	 */
	public Calendar selectedDay = null;
	public Calendar startDate = null;
	public int dateRange = 0;
	public String title = "出发日期";

}
