package com.pg.exception;

/**
 * Unchecked base of this project's exceptions, carrying the HTTP-style response code that
 * callers read.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int responseCode;

	public BaseException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
