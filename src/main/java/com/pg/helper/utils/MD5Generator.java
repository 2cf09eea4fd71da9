package com.pg.helper.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests as 32-character lower-case hex strings.
 */
public class MD5Generator {

	private MD5Generator() {
	}

	public static String generateMD5OfFile(File file) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return DigestUtils.md5Hex(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + file, e);
		}
	}

	/** Of the UTF-8 bytes; must stay the same across releases (OneDrive folder names rest on it). */
	public static String generateMD5OfString(String value) {
		return DigestUtils.md5Hex(value.getBytes(StandardCharsets.UTF_8));
	}
}
