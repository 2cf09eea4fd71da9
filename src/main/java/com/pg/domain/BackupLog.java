/*
 * Persisted in the backupLog collection under an ObjectId, it pairs a device UUID and a restart
 * counter with a list of failed backup files.
 */
package com.pg.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Restart id and failed files of a backup batch (id = batch id).
 */
@Document(collection = "backupLog")
public class BackupLog {

	@Id
	private ObjectId id;
	private String deviceUUID;
	private int restartId;
	/**
	 * Set to an empty list and given no setter, so a new object never returns null here and
	 * failures are added to the returned list in place.
	 */
	private List<BackupFile> failedFiles = new ArrayList<BackupFile>();

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public int getRestartId() {
		return restartId;
	}

	public void setRestartId(int restartId) {
		this.restartId = restartId;
	}

	public List<BackupFile> getFailedFiles() {
		return failedFiles;
	}
}
