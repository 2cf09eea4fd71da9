package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A backed-up device. Its backup images live in the collection named by destCollection.
 */
@Document(collection = "device")
public class Device {

	/** Device types; compared with osType through toString(). */
	public enum TYPE {
		ONEDRIVE
	}

	@Id
	private ObjectId id;
	private String deviceUUID;
	private String deviceName;
	private String userName;
	private String osType;
	private String destCollection;
	private String deviceTempPath;
	private boolean deleted;

	public ObjectId getId() {
		return id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getUserName() {
		return userName;
	}

	public String getOsType() {
		return osType;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public String getDeviceTempPath() {
		return deviceTempPath;
	}

	public boolean isDeleted() {
		return deleted;
	}
}
