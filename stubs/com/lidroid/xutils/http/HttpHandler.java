package com.lidroid.xutils.http;

/**
 * Stand-in for xUtils 2's HttpHandler (the real library can't be had here): the handle that
 * HttpUtils.send returns. The app never uses it, so it holds nothing.
 */
public class HttpHandler<T> {
}
