// Stand-in for xUtils' HTTP error (com.xc.lib.xutils.exception.HttpException).
package com.xc.lib.xutils.exception;

/**
 * A failed HTTP request.
 */
public class HttpException extends Exception {
	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
