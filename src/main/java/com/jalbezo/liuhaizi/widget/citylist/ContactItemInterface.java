package com.jalbezo.liuhaizi.widget.citylist;

/**
 * 城市列表的一项
 */
public interface ContactItemInterface {
	/** 用来分组和索引的字符串(拼音) */
	public String getItemForIndex();

	/** 显示的名字 */
	public String getDisplayInfo();
}
