/*
 * Carries one file download request between calls: the backup id, cloud, user and device it
 * belongs to, the file's name and path, the gateway and action type, and folder and sync flags;
 * each field stays null or false until its setter runs.
 */
package com.pg.paracloud.to;

public class DownloadFileTO {

	private String backupID;
	private String cloudName;
	private String userName;
	private String deviceUUID;
	private String fileName;
	private String filePath;
	private String gatewayName;
	private String actionType;
	private boolean folder;
	private boolean sync;

	public String getBackupID() {
		return backupID;
	}

	public void setBackupID(String backupID) {
		this.backupID = backupID;
	}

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

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	/**
	 * Named isSync, not getSync, by the JavaBean rule for boolean properties, so bean-based
	 * mappers see a property called sync.
	 */
	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}
}
