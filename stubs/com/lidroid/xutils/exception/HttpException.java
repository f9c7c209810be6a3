package com.lidroid.xutils.exception;

/**
 * Stand-in for xUtils 2's HttpException (the real library can't be had here): a failed request.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable throwable) {
		super(throwable);
	}
}
