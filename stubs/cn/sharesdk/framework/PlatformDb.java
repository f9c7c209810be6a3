/*
 * Stand-in for ShareSDK's PlatformDb (see ShareSDK.java): the account that Platform.authorize()
 * signed in with.
 */
package cn.sharesdk.framework;

public class PlatformDb {

	String userId;
	String token;

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}
}
