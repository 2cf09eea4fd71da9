/*
 * Maps a per-device backup summary: the device and its user, first and last backup times and
 * status, the last successful backup, file counts and sizes for three kinds of backup, and the
 * work still remaining. Identity fields are read-only. Of the rest, only the first-backup times,
 * the lastSuccessfulBkp text and the success count can be read back; every other field is set
 * only.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Backup overview of a device (the odd spelling Sucessful is how callers call it).
 */
@Document(collection = "deviceBackupOverView")
public class DeviceBackupOverView {

	@Id
	private ObjectId id;
	/**
	 * deviceUUID, deviceName, userName and emailId have getters only, so their values come from
	 * the stored document and this class cannot change them.
	 */
	private String deviceUUID;
	private String deviceName;
	private String userName;
	private String emailId;
	/**
	 * The first and last backup start and end times are strings stored as given; this class does
	 * no parsing or formatting.
	 */
	private String firstBkpStartTime;
	private String firstBkpEndTime;
	private String lastBkpStartTime;
	private String lastBkpEndTime;
	private String lastBkpStatus;
	private String lastSuccessfulBkp;
	/**
	 * These long times are separate from the lastSuccessfulBkp string; setting one does not update
	 * the other.
	 */
	private long lastSuccessfulBackupStartTime;
	private long lastSuccessfulBackupEndTime;
	/**
	 * There is no increment method: a caller reads the count, adds one and sets it back, so 4 read
	 * becomes 5 written.
	 */
	private long noOfSuccessfulBackups;
	/**
	 * File counts and byte totals come in pairs for the first full, last successful and currently
	 * running backups. Each value has its own setter, so the caller must set both to keep a pair
	 * consistent.
	 */
	private long firstFullBkpNoOfFiles;
	private long firstFullBkpTotalSizeOfFiles;
	private long lastSucessfulBkpNoOfFiles;
	private long lastSucessfulBkpTotalSizeOfFiles;
	private long currentlyRunningBkpNoOfFiles;
	private long currentlyRunningBkpTotalSizeOfFiles;
	private long totalSizeToUpload;
	/**
	 * totalNoOfFiles and noOfFilesRemaining are strings, while totalSizeToUpload is a long. For
	 * example, "120" total and "20" remaining must be parsed before they show that 100 files are
	 * done.
	 */
	private String totalNoOfFiles;
	private String noOfFilesRemaining;
	private String reason;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getFirstBkpStartTime() {
		return firstBkpStartTime;
	}

	public void setFirstBkpStartTime(String firstBkpStartTime) {
		this.firstBkpStartTime = firstBkpStartTime;
	}

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public void setFirstBkpEndTime(String firstBkpEndTime) {
		this.firstBkpEndTime = firstBkpEndTime;
	}

	public void setLastBkpStartTime(String lastBkpStartTime) {
		this.lastBkpStartTime = lastBkpStartTime;
	}

	public void setLastBkpEndTime(String lastBkpEndTime) {
		this.lastBkpEndTime = lastBkpEndTime;
	}

	public void setLastBkpStatus(String lastBkpStatus) {
		this.lastBkpStatus = lastBkpStatus;
	}

	public String getLastSuccessfulBkp() {
		return lastSuccessfulBkp;
	}

	public void setLastSuccessfulBkp(String lastSuccessfulBkp) {
		this.lastSuccessfulBkp = lastSuccessfulBkp;
	}

	public void setLastSuccessfulBackupStartTime(long lastSuccessfulBackupStartTime) {
		this.lastSuccessfulBackupStartTime = lastSuccessfulBackupStartTime;
	}

	public void setLastSuccessfulBackupEndTime(long lastSuccessfulBackupEndTime) {
		this.lastSuccessfulBackupEndTime = lastSuccessfulBackupEndTime;
	}

	public long getNoOfSuccessfulBackups() {
		return noOfSuccessfulBackups;
	}

	public void setNoOfSuccessfulBackups(long noOfSuccessfulBackups) {
		this.noOfSuccessfulBackups = noOfSuccessfulBackups;
	}

	public void setFirstFullBkpNoOfFiles(long firstFullBkpNoOfFiles) {
		this.firstFullBkpNoOfFiles = firstFullBkpNoOfFiles;
	}

	public void setFirstFullBkpTotalSizeOfFiles(long firstFullBkpTotalSizeOfFiles) {
		this.firstFullBkpTotalSizeOfFiles = firstFullBkpTotalSizeOfFiles;
	}

	public void setLastSucessfulBkpNoOfFiles(long lastSucessfulBkpNoOfFiles) {
		this.lastSucessfulBkpNoOfFiles = lastSucessfulBkpNoOfFiles;
	}

	public void setLastSucessfulBkpTotalSizeOfFiles(long lastSucessfulBkpTotalSizeOfFiles) {
		this.lastSucessfulBkpTotalSizeOfFiles = lastSucessfulBkpTotalSizeOfFiles;
	}

	public void setCurrentlyRunningBkpNoOfFiles(long currentlyRunningBkpNoOfFiles) {
		this.currentlyRunningBkpNoOfFiles = currentlyRunningBkpNoOfFiles;
	}

	public void setCurrentlyRunningBkpTotalSizeOfFiles(long currentlyRunningBkpTotalSizeOfFiles) {
		this.currentlyRunningBkpTotalSizeOfFiles = currentlyRunningBkpTotalSizeOfFiles;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public void setNoOfFilesRemaining(String noOfFilesRemaining) {
		this.noOfFilesRemaining = noOfFilesRemaining;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
