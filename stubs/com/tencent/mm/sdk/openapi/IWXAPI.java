/*
 * Stand-in for the WeChat SDK's IWXAPI (billing: see WXAPIFactory), which can't be had here.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
