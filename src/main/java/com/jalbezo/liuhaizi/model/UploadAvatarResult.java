/*
 * Envelope whose payload holds the avatar string returned after an upload.
 */
package com.jalbezo.liuhaizi.model;

public class UploadAvatarResult {

	public Result data;
	public CommonHttpResult meta;
	
	public class Result{
		public String avatar;
	}
}
