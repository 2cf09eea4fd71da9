package com.pg.exception;

/**
 * Thrown when a backup file cannot be stored or fetched; 404 means the blob was not found.
 */
public class ParacloudBackupException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ParacloudBackupException(String message, int responseCode) {
		super(message, responseCode);
	}
}
