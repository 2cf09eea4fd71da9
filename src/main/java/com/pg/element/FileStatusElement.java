/*
 * Result holder for one cloud upload or delete. It carries the storage path and file id, a status
 * code and a success flag for each operation, two sizes, and a flag for a chunk that already
 * existed.
 */
package com.pg.element;

public class FileStatusElement {

	private String cloudStoragePath;
	private String fileId;
	/**
	 * Status codes are ints that default to 0 until set.
	 */
	private int uploadStatuscode;
	/**
	 * deleteStatuscode has a getter but no setter, so code that fills the object through setters
	 * leaves it at 0.
	 */
	private int deleteStatuscode;
	private long pgFileSize;
	private long uploadedFileSize;
	/**
	 * The booleans default to false, so an untouched element reports neither upload nor delete
	 * success.
	 */
	private boolean uploadStatus;
	private boolean deleteStatus;
	private boolean chunkAlreadyExist;

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public int getUploadStatuscode() {
		return uploadStatuscode;
	}

	public void setUploadStatuscode(int uploadStatuscode) {
		this.uploadStatuscode = uploadStatuscode;
	}

	public int getDeleteStatuscode() {
		return deleteStatuscode;
	}

	public long getPgFileSize() {
		return pgFileSize;
	}

	public void setPgFileSize(long pgFileSize) {
		this.pgFileSize = pgFileSize;
	}

	public long getUploadedFileSize() {
		return uploadedFileSize;
	}

	public void setUploadedFileSize(long uploadedFileSize) {
		this.uploadedFileSize = uploadedFileSize;
	}

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public boolean isDeleteStatus() {
		return deleteStatus;
	}

	public void setDeleteStatus(boolean deleteStatus) {
		this.deleteStatus = deleteStatus;
	}

	public boolean isChunkAlreadyExist() {
		return chunkAlreadyExist;
	}

	public void setChunkAlreadyExist(boolean chunkAlreadyExist) {
		this.chunkAlreadyExist = chunkAlreadyExist;
	}
}
