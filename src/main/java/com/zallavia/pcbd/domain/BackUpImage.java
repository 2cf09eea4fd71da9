/*
 * Maps one backup image record through Spring Data: where the item came from (device path, device
 * UUID, user, gateway), its checksum and two size fields, three timestamps, status and storage
 * fields, boolean flags, and the chunk list that holds its content. Most members are plain getter
 * and setter pairs. fSPath, odItemId, baseBackup and externalStorage have setters only, yet Spring
 * Data still stores them because it maps fields rather than getters. compressed is read-only here.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One version of a backed-up file or folder. Stored in the device's own collection
 * (Device.getDestCollection()); "backUpImage" is only the default.
 */
@Document(collection = "backUpImage")
public class BackUpImage {

	/**
	 * There is no setter: Spring Data fills id from _id when reading, or generates an ObjectId
	 * when a null id is inserted.
	 */
	@Id
	private ObjectId id;
	private String fileName;
	private String devicePath;
	private String deviceUUID;
	private String userName;
	private String gatewayName;
	/**
	 * Stored exactly as given; nothing in this class computes or checks the checksum against the
	 * chunks.
	 */
	private String md5Checksum;
	private String status;
	private String storagePlace;
	private String containerName;
	private String containerType;
	private String fSPath;
	private String odItemId;
	/**
	 * size and sizeInBytes are two independent longs; nothing here keeps them equal or converts
	 * one into the other, so callers must set whichever one they later read.
	 */
	private long size;
	private long sizeInBytes;
	/**
	 * The three times are plain longs that default to 0 until set; this class gives them no unit
	 * or time zone.
	 */
	private long accessTime;
	private long lastClientModifiedTime;
	private long lastServerModifiedTime;
	/**
	 * Each primitive boolean defaults to false, so a document without the field reads as not a
	 * folder, not present, and so on.
	 */
	private boolean folder;
	private boolean present;
	private boolean compressed;
	private boolean baseBackup;
	/**
	 * The externalStorage flag and storagePlace are separate fields; setting one never changes the
	 * other.
	 */
	private boolean externalStorage;
	/**
	 * Starts as an empty ArrayList, so an image built in code has no chunks rather than null.
	 * getChunkFiles returns this same list, so adding to it changes the image. setChunkFiles
	 * replaces the reference and can set it to null.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();

	public ObjectId getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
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

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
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

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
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

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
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

	public boolean isCompressed() {
		return compressed;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public void setExternalStorage(boolean externalStorage) {
		this.externalStorage = externalStorage;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
