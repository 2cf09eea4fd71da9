/*
 * The one-argument constructor sets only the MIME type, which leaves the stream and md5 null and
 * the size zero until setSize runs; the four-argument one sets all four together.
 */
package com.pg.paracloud.to;

import java.io.BufferedInputStream;

/**
 * Result of a download: the file content (or its path) with its size.
 */
public class DownloadTO {

	private String mimeType;
	private BufferedInputStream inputStream;
	private long size;
	private String md5;
	private String path;

	public DownloadTO(String mimeType) {
		this.mimeType = mimeType;
	}

	public DownloadTO(String mimeType, BufferedInputStream inputStream, long size, String md5) {
		this.mimeType = mimeType;
		this.inputStream = inputStream;
		this.size = size;
		this.md5 = md5;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Null when the object was built with the MIME-type-only constructor.
	 */
	public BufferedInputStream getInputStream() {
		return inputStream;
	}

	public String getMd5() {
		return md5;
	}
}
