/*
 * Describes one file or folder seen during a sync: name, full path, free-form metadata text,
 * existence and folder flags, MD5 text, size, last-modified time, owner and gateway.
 */
package com.pg.element;

public class SyncFileElement {

	private String fileName;
	private String metaData;
	private String fileCompletePath;
	/**
	 * exists and folder default to false, so an unset element reads as a file that is not there.
	 */
	private boolean exists;
	private boolean folder;
	private String md5checksum;
	/**
	 * size is a String here, unlike the long sizes of the other element types, so reading it as a
	 * number needs parsing and it may hold null or non-numeric text.
	 */
	private String size;
	/**
	 * A long that stays 0 until set.
	 */
	private long lastModifiedTimestamp;
	private String userName;
	private String gatewayName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}
}
