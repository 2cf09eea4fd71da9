/*
 * Unmapped transfer object that names one file together with its cloud, owner, gateway and device.
 * It holds the full path and the path as two separate strings, plus a long size, the OS type, a
 * version count, and container name and type, with only getters and setters.
 */
package com.pg.element;

public class BluKryptElement {

	private String cloudName;
	private String userName;
	private String gatewayName;
	private String deviceUUID;
	private String fileName;
	/**
	 * fileCompletePath and filePath are set independently; nothing here keeps them consistent with
	 * each other or with fileName.
	 */
	private String fileCompletePath;
	private String filePath;
	/**
	 * fileSize is a long that defaults to 0.
	 */
	private long fileSize;
	private String osType;
	/**
	 * Held as a String, not a number; this class does no parsing or range check on it.
	 */
	private String versionsToKeep;
	private String containerName;
	private String containerType;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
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

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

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

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getVersionsToKeep() {
		return versionsToKeep;
	}

	public void setVersionsToKeep(String versionsToKeep) {
		this.versionsToKeep = versionsToKeep;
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
}
