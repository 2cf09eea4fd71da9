package com.pg.exception;

/**
 * Thrown when the client stops reading a restore stream, so the caller stops sending parts. It
 * is no IOException, so the surrounding catch (IOException) blocks let it through.
 */
public class BlukryptClientAbortException extends BaseException {

	private static final long serialVersionUID = 1L;

	public BlukryptClientAbortException(String message, int code) {
		super(message, code);
	}
}
