/*
 * Stand-in for the WeChat SDK's BaseReq (billing: see WXAPIFactory), which can't be had here.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
