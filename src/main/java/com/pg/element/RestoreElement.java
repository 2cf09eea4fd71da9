/*
 * Request data for a restore: the backup and cloud, the target device and path, a file name, a
 * restore batch id, and a flag for downloading all versions.
 */
package com.pg.element;

public class RestoreElement {

	/**
	 * All fields start null or false, and nothing here checks that backupId or deviceUUID is
	 * present.
	 */
	private String backupId;
	private String cloudName;
	private String deviceUUID;
	private String devicePath;
	private String fileName;
	private String restoreBatchId;
	/**
	 * Defaults to false when it is never set.
	 */
	private boolean downloadAllVersions;

	public String getBackupId() {
		return backupId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public String getRestoreBatchId() {
		return restoreBatchId;
	}

	public boolean isDownloadAllVersions() {
		return downloadAllVersions;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setRestoreBatchId(String restoreBatchId) {
		this.restoreBatchId = restoreBatchId;
	}

	public void setDownloadAllVersions(boolean downloadAllVersions) {
		this.downloadAllVersions = downloadAllVersions;
	}
}
