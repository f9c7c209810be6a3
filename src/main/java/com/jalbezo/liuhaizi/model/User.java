/*
 * Serializable user profile; the username, provider and remember_token keys map to userName,
 * loginType and accessToken.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	@JSONField(name = "username")
	public String userName;
	@JSONField(name = "provider")
	public String loginType;
	public String avatar;
	public String mobile;
	@JSONField(name = "remember_token")
	public String accessToken;
	/**
	 * Counts are kept as strings.
	 */
	public String comment_num;
	public String favorite_num;

	/**
	 * Omits comment_num and favorite_num from the printed form.
	 */
	@Override
	public String toString() {
		return "User [userName=" + userName + ", loginType=" + loginType
				+ ", avatar=" + avatar + ", mobile=" + mobile + ", accessToken="
				+ accessToken + "]";
	}

}
