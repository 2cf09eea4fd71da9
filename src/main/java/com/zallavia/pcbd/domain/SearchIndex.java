/*
 * Maps one document of the MongoDB collection searchIndex through Spring Data, with an ObjectId as
 * _id that Spring Data fills on save when it is still null. Every field but the id has a setter
 * and none has a getter, so code fills an instance field by field and hands it to the persistence
 * layer, which reads the fields directly.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Search entry of a file or folder.
 */
@Document(collection = "searchIndex")
public class SearchIndex {

	@Id
	private ObjectId id;
	/**
	 * A primitive int, so an entry whose cloud id is never set is stored with 0 rather than left
	 * out.
	 */
	private int cloudId;
	private String cloudName;
	private String userName;
	private String deviceUUID;
	private ObjectId deviceId;
	private ObjectId consolidatedImageId;
	private String fileName;
	private String abstractFolderUrl;
	private String fsPath;
	/**
	 * Size and modification time are kept as strings, so any sort or range query on them in the
	 * store compares text, not numbers.
	 */
	private String size;
	private String lastModifiedTime;
	private String status;
	/**
	 * The four flags are primitives and are stored as false unless their setter is called.
	 */
	private boolean folder;
	private boolean present;
	private boolean miniCloud;
	private boolean backup;

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setDeviceId(ObjectId deviceId) {
		this.deviceId = deviceId;
	}

	public void setConsolidatedImageId(ObjectId consolidatedImageId) {
		this.consolidatedImageId = consolidatedImageId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setAbstractFolderUrl(String abstractFolderUrl) {
		this.abstractFolderUrl = abstractFolderUrl;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}
}
