/*
 * App update info: download link, update type, message and version name, with the internal and
 * minimum allowed version codes held as ints.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

public class Update {

	@JSONField(name = "download_url")
	public String download;
	@JSONField(name = "update_type")
	public int type;
	@JSONField(name = "message")
	public String desc;
	@JSONField(name = "app_version")
	public String versionName;
	@JSONField(name = "internal_version")
	public int versionCode;
	@JSONField(name = "allow_minimum_version")
	public int allowMinVersionCode;
}
