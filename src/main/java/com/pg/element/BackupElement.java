/*
 * Plain transfer object with no persistence mapping, describing one file or folder in a backup
 * listing. It carries name, full path, MD5 text, size, access and client-modified times, gateway,
 * an item id, container name and type, and folder, present and base-backup flags.
 */
package com.pg.element;

public class BackupElement {

	private String fileName;
	private String fileCompletePath;
	private String md5Checksum;
	/**
	 * size and the two times are longs that default to 0; this class fixes no unit for them.
	 */
	private long size;
	private long accessTime;
	private long lastClientModifiedTime;
	private String gatewayName;
	private String odItemId;
	/**
	 * containerName and containerType are free strings; no allowed set of values is enforced here.
	 */
	private String containerName;
	private String containerType;
	/**
	 * The three flags default to false, so an element built without setters reads as a file that
	 * is neither present nor part of a base backup.
	 */
	private boolean folder;
	private boolean present;
	private boolean baseBackup;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}
}
