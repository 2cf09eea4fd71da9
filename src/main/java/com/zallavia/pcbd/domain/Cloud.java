/*
 * Maps a cloud record with read-only accessors: numeric cloudId and name, a versioning setting
 * held as an int, a list of storage credentials and a list of named feature entries.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A cloud (tenant) with its storage credentials and licensed features.
 */
@Document(collection = "cloud")
public class Cloud {

	@Id
	private ObjectId id;
	private int cloudId;
	private String cloudName;
	/**
	 * This is an int rather than a boolean, so callers test it by comparing numbers.
	 */
	private int versioningEnabled;
	private List<CloudCredentials> cloudCredentials;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public int getVersioningEnabled() {
		return versioningEnabled;
	}

	public List<CloudCredentials> getCloudCredentials() {
		return cloudCredentials;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}
}
