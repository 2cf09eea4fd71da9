/*
 * Transfer object that ties a file, identified by name, path, MD5 text and device, to a list of
 * chunk strings. Unlike FileInfo.chunkFiles, this list has no initial value.
 */
package com.pg.element;

import java.util.List;

public class ChunkFileElement {

	private String fileName;
	private String md5checksum;
	private String deviceUUID;
	private String fileCompletePath;
	/**
	 * Stays null until setFileChunks is called, and the setter stores the caller's list reference.
	 */
	private List<String> fileChunks;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public List<String> getFileChunks() {
		return fileChunks;
	}

	public void setFileChunks(List<String> fileChunks) {
		this.fileChunks = fileChunks;
	}
}
