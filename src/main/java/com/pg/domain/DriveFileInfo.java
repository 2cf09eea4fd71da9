/*
 * Read-only view of a driveFileInfo document with getters only, so its values come from the
 * MongoDB mapper, which fills fields directly, and application code cannot change them. It names
 * an item by id, name and path, and adds operation text, batch id, owner, device, size, and folder
 * and full-backup flags.
 */
package com.pg.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A OneDrive item waiting to be backed up.
 */
@Document(collection = "driveFileInfo")
public class DriveFileInfo {

	@Id
	private ObjectId id;
	private String itemId;
	private String itemName;
	private String itemPath;
	private String operation;
	private String backupBatchId;
	private String userName;
	private String deviceUUID;
	private long size;
	private boolean folder;
	private boolean fullBackup;

	public ObjectId getId() {
		return id;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemPath() {
		return itemPath;
	}

	public String getOperation() {
		return operation;
	}

	public String getBackupBatchId() {
		return backupBatchId;
	}

	public String getUserName() {
		return userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public long getSize() {
		return size;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}
}
