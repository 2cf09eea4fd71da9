/*
 * Plain data holder mapped to the pgChunkFile collection that describes one stored piece of a
 * file: its name and id, source, MD5 text, a cloud storage path and a second path, an encoded
 * name, gateway, product type, size and upload time. Every field has a getter and a setter and no
 * logic is attached, and FileInfo holds instances of it as values in its uploadedChunks map.
 */
package com.pg.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One chunk of a file as stored in the cloud.
 */
@Document(collection = "pgChunkFile")
public class ChunkFile {

	private String fileName;
	private String fileId;
	private String fileSource;
	private String md5;
	private String cloudStoragePath;
	private String fSPath;
	private String encodedName;
	private String gatewayName;
	private String productType;
	/**
	 * Kept as a long, so sizes beyond the int range fit without overflow.
	 */
	private long size;
	/**
	 * Also a long, and it reads 0 until a setter or the MongoDB mapper fills it.
	 */
	private long uploadedTimeStamp;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileSource() {
		return fileSource;
	}

	public void setFileSource(String fileSource) {
		this.fileSource = fileSource;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getEncodedName() {
		return encodedName;
	}

	public void setEncodedName(String encodedName) {
		this.encodedName = encodedName;
	}

	public String getGatewayName() {
		return gatewayName;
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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getUploadedTimeStamp() {
		return uploadedTimeStamp;
	}

	public void setUploadedTimeStamp(long uploadedTimeStamp) {
		this.uploadedTimeStamp = uploadedTimeStamp;
	}
}
