package com.pg.encryption.service;

import java.io.File;
import java.io.InputStream;

/**
 * Encrypts chunk files before they go to a cloud and decrypts them when they come back. The key
 * is derived from the salt key and the user key that callers pass.
 */
public interface FileEncryptionService {

	/**
	 * Encrypts plainFile into target and returns target.
	 */
	File encrypt(String saltKey, String userKey, File plainFile, File target);

	/**
	 * Decrypts the stream into target and returns target, or null when the key does not fit
	 * (callers then retry with another user key or salt key). The stream is closed.
	 */
	File decrypt(String saltKey, String userKey, InputStream in, File target);
}
