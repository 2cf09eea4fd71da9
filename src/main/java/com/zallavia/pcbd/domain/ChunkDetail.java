/*
 * Maps one stored chunk record: the content md5, the chunk's name and path in cloud storage, its
 * container, the owning user and device, an encoded name, the gateway, the product type, a size
 * and a reference count. size and gatewayName have setters only.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Dedup record of an uploaded chunk with its reference count. Saved with optimistic locking
 * (version), since callers retry on OptimisticLockingFailureException. Shares property names
 * and types with both ChunkFile classes (BeanUtils.copyProperties).
 */
@Document(collection = "chunkDetail")
public class ChunkDetail {

	@Id
	private ObjectId id;
	/**
	 * Spring Data manages this field. On save, a null version marks a new document. Each
	 * successful save increments it. A save whose version no longer matches the stored one throws
	 * OptimisticLockingFailureException instead of overwriting. The Long wrapper is what lets null
	 * mean new.
	 */
	@Version
	private Long version;
	private String md5;
	private String cloudChunkName;
	private String cloudStoragePath;
	private String containerName;
	private String userName;
	private String deviceUUID;
	private String encodedName;
	private String gatewayName;
	private String productType;
	private long size;
	/**
	 * Changes go through read, set and save. If two callers both read refCount 3 and version 5,
	 * both try to write 4; the second save fails on the version check and must reread rather than
	 * lose the other caller's change.
	 */
	private int refCount;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getCloudChunkName() {
		return cloudChunkName;
	}

	public void setCloudChunkName(String cloudChunkName) {
		this.cloudChunkName = cloudChunkName;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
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

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}
}
