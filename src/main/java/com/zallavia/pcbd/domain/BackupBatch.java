/*
 * Maps one backup batch: the user and device it ran for, job type, status and error code, the
 * policy both by name and as an embedded object, progress counters, and start and end times. Every
 * field except jobType has both a getter and a setter.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A OneDrive backup batch. Counts are strings: uploadedFiles is "n/total", uploadedSize is bytes.
 */
@Document(collection = "backupBatch")
public class BackupBatch {

	/**
	 * id has a setter as well, unlike most entities here.
	 */
	@Id
	private ObjectId id;
	private String userName;
	private String deviceUUID;
	private String deviceName;
	private String jobType;
	private String status;
	private String errorCode;
	private String odbPolicyName;
	private OneDriveBackupPolicy oneDriveBackupPolicy;
	/**
	 * totalNoOfFiles, uploadedFiles and uploadedSize are strings, while noOfFiles and
	 * totalSizeToUpload are longs. For example, with uploadedFiles "3/10", the part before the
	 * slash must be parsed to get the number 3.
	 */
	private String totalNoOfFiles;
	private String uploadedFiles;
	private String uploadedSize;
	private long noOfFiles;
	private long totalSizeToUpload;
	/**
	 * Both timestamps default to 0, so a batch read before its end is recorded shows
	 * batchEndTimestamp 0.
	 */
	private long batchStartTimestamp;
	private long batchEndTimestamp;

	public ObjectId getId() {
		return id;
	}

	/**
	 * Saving through MongoTemplate.save with an id that already exists replaces that stored batch
	 * instead of inserting a new one.
	 */
	public void setId(ObjectId id) {
		this.id = id;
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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getOdbPolicyName() {
		return odbPolicyName;
	}

	public void setOdbPolicyName(String odbPolicyName) {
		this.odbPolicyName = odbPolicyName;
	}

	public OneDriveBackupPolicy getOneDriveBackupPolicy() {
		return oneDriveBackupPolicy;
	}

	public void setOneDriveBackupPolicy(OneDriveBackupPolicy oneDriveBackupPolicy) {
		this.oneDriveBackupPolicy = oneDriveBackupPolicy;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(String uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}
}
