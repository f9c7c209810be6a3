package com.lidroid.xutils.http.client;

/**
 * Stand-in for xUtils 2's HttpRequest (the real library can't be had here): only the
 * HttpMethod enum that the app uses.
 */
public class HttpRequest {

	public static enum HttpMethod {
		GET, POST
	}
}
