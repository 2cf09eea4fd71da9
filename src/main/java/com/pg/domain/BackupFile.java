/*
 * Mongo-mapped record of a file and its chunk list, mapped to pgBackupFile by default, though
 * UtilDao and SyncFileDao read and write it in SyncFileDao.SYNC_FILE_COLLECTION, where
 * UtilDao.saveSyncFile adds a userName field this class does not hold. Lookups select by md5 for
 * matching content, by path, name and device for the newest upload, and by whether chunkFiles has
 * a first element.
 */
package com.pg.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A backed-up or synced file with its chunk list.
 */
@Document(collection = "pgBackupFile")
public class BackupFile {

	/**
	 * Kept as a String; UtilDao.removeSyncFile matches it through toId, so a valid hex id is
	 * compared as an ObjectId.
	 */
	@Id
	private String id;
	private ObjectId backupId;
	private String fileName;
	private String filePath;
	private String deviceUUID;
	private String gatewayName;
	/**
	 * SyncFileDao.getSyncFileForMd5 matches on this to find a stored file with the same content.
	 */
	private String md5;
	private String dedupBackupId;
	private String cloudStoragePath;
	private long size;
	private Long sizeInBytes;
	private Long accessTime;
	/**
	 * UtilDao.getLatestSyncFile sorts on this, newest first, among records of one filePath,
	 * fileName and deviceUUID.
	 */
	private long uploadedTimestamp;
	private boolean compressed;
	/**
	 * Starts empty rather than null; a record saved with an empty list fails the chunkFiles.0
	 * existence check both DAOs use.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ObjectId getBackupId() {
		return backupId;
	}

	public void setBackupId(ObjectId backupId) {
		this.backupId = backupId;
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

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(Long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public Long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(Long accessTime) {
		this.accessTime = accessTime;
	}

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
