package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Salt key of a product type ("backup"/"sync"), valid from timestamp on.
 */
@Document(collection = "encryptionKey")
public class EncryptionKey {

	@Id
	private ObjectId id;
	private String saltKey;
	private String productType;
	private long timestamp;

	public String getSaltKey() {
		return saltKey;
	}
}
