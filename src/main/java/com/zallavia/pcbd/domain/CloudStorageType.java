package com.zallavia.pcbd.domain;

/**
 * Storage type of a PciAuthorizationTokens record.
 */
public enum CloudStorageType {
	ONEDRIVE,
	GOOGLE_DRIVE;

	public String getName() {
		return name();
	}
}
