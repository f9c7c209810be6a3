package com.jalbezo.liuhaizi.model;

import com.jalbezo.liuhaizi.widget.citylist.ContactItemInterface;

/**
 * 城市列表的一项：中文名、拼音和城市编码
 */
public class CityItem implements ContactItemInterface {

	private String nickName;	//中文名
	private String fullName;	//拼音
	private String code;		//城市编码

	public CityItem(String nickName, String fullName, String code) {
		this.nickName = nickName;
		this.fullName = fullName;
		this.code = code;
	}

	/**
	 * The pinyin is the key the list takes its section letter from.
	 */
	@Override
	public String getItemForIndex() {
		return fullName;
	}

	@Override
	public String getDisplayInfo() {
		return nickName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getCode() {
		return code;
	}
}
