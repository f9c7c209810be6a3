package com.lidroid.xutils.http;

/**
 * Stand-in for xUtils 2's ResponseInfo (the real library can't be had here): the response body.
 */
public class ResponseInfo<T> {

	public T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
