/*
 * Mutable record of one file queued for upload, stored in the fileInfo collection. Because unknown
 * JSON properties are ignored, it can also be read from JSON that carries extra fields. It ties
 * the file to its owner, device, OS, gateway and batch, lists its chunk strings, and maps String
 * keys to ChunkFile entries. Flags mark compression, full backup, re-backup and size reduction,
 * and three string ids link it to dedup, previous and server-side backup jobs.
 */
package com.pg.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A file queued on this gateway for upload to the cloud (also read as JSON from peer gateways).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "fileInfo")
public class FileInfo {

	/**
	 * As a String rather than an ObjectId, the id can be set by the caller; when it is left null,
	 * Spring Data MongoDB assigns a generated id on save.
	 */
	@Id
	private String id;
	private String fileName;
	private String filePath;
	private String userName;
	private String deviceUUID;
	private String osType;
	private String gatewayName;
	private String batchId;
	private String md5;
	private long size;
	private long uploadedTimestamp;
	private long accessTime;
	/**
	 * Starts empty, but setChunkFiles stores whatever reference it receives, including null or a
	 * list the caller still holds.
	 */
	private List<String> chunkFiles = new ArrayList<String>();
	/**
	 * Unlike chunkFiles, this map has no initial value, so it stays null until it is set or read
	 * from a stored document.
	 */
	private Map<String, ChunkFile> uploadedChunks;
	/**
	 * A long that is kept separately from size, so the space used in the cloud can differ from the
	 * file's own length.
	 */
	private long storageUtilizedInCloud;
	/**
	 * Also null until set, like uploadedChunks.
	 */
	private List<String> processedPgList;
	private String dedupBackupId;
	private String prevBackupId;
	private String serverBackupJobId;
	private boolean compressed;
	private boolean fullBackup;
	private boolean rebackupFile;
	private boolean reducePGSize;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public Map<String, ChunkFile> getUploadedChunks() {
		return uploadedChunks;
	}

	public void setUploadedChunks(Map<String, ChunkFile> uploadedChunks) {
		this.uploadedChunks = uploadedChunks;
	}

	public long getStorageUtilizedInCloud() {
		return storageUtilizedInCloud;
	}

	public void setStorageUtilizedInCloud(long storageUtilizedInCloud) {
		this.storageUtilizedInCloud = storageUtilizedInCloud;
	}

	public List<String> getProcessedPgList() {
		return processedPgList;
	}

	public void setProcessedPgList(List<String> processedPgList) {
		this.processedPgList = processedPgList;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public String getPrevBackupId() {
		return prevBackupId;
	}

	public void setPrevBackupId(String prevBackupId) {
		this.prevBackupId = prevBackupId;
	}

	public String getServerBackupJobId() {
		return serverBackupJobId;
	}

	public void setServerBackupJobId(String serverBackupJobId) {
		this.serverBackupJobId = serverBackupJobId;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isRebackupFile() {
		return rebackupFile;
	}

	public void setRebackupFile(boolean rebackupFile) {
		this.rebackupFile = rebackupFile;
	}

	public boolean isReducePGSize() {
		return reducePGSize;
	}

	public void setReducePGSize(boolean reducePGSize) {
		this.reducePGSize = reducePGSize;
	}
}
