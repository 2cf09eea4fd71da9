/*
 * Maps a device backup job by device UUID, with the backup's size on the cloud in bytes as its one
 * read-write value.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "deviceBackupJob")
public class DeviceBackupJob {

	@Id
	private ObjectId id;
	private String deviceUUID;
	/**
	 * It is a long, so sizes above 2 GiB fit; the value is 0 until set.
	 */
	private long backupSizeOnCloudInBytes;

	public long getBackupSizeOnCloudInBytes() {
		return backupSizeOnCloudInBytes;
	}

	public void setBackupSizeOnCloudInBytes(long backupSizeOnCloudInBytes) {
		this.backupSizeOnCloudInBytes = backupSizeOnCloudInBytes;
	}
}
