/*
 * Envelope pairing a User profile with the status meta.
 */
package com.jalbezo.liuhaizi.model;

public class UserInfo {

	public CommonHttpResult meta;
	public User data;
}
