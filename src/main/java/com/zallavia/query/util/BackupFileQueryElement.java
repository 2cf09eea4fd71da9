/*
 * Carries the criteria of one backup-image listing as plain getter and setter pairs, with no
 * checks and no defaults beyond Java's own, so a caller sets only the fields its query needs and
 * the reader must cope with whatever is left unset.
 */
package com.zallavia.query.util;

import java.util.Map;

/**
 * Criteria of a backup-image listing for a restore: where to look, which file, which page
 * (skipValue), which versions.
 */
public class BackupFileQueryElement {

	/**
	 * An int, so an unset cloud id reads as 0 rather than null.
	 */
	private int cloudId;
	private String cloudName;
	private String userName;
	private String deviceUUID;
	private String devicePath;
	private String fileName;
	/**
	 * Starts at 0 when never set, which skips nothing.
	 */
	private int skipValue;
	/**
	 * Null until set; the getter returns the very map that was passed in, so a change made through
	 * either reference shows up in both.
	 */
	private Map<String, Long> fileVersionMap;
	/**
	 * False unless set, so by default the criteria do not ask for every version.
	 */
	private boolean downloadAllVersions;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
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

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getSkipValue() {
		return skipValue;
	}

	public void setSkipValue(int skipValue) {
		this.skipValue = skipValue;
	}

	public Map<String, Long> getFileVersionMap() {
		return fileVersionMap;
	}

	public void setFileVersionMap(Map<String, Long> fileVersionMap) {
		this.fileVersionMap = fileVersionMap;
	}

	public boolean isDownloadAllVersions() {
		return downloadAllVersions;
	}

	public void setDownloadAllVersions(boolean downloadAllVersions) {
		this.downloadAllVersions = downloadAllVersions;
	}
}
