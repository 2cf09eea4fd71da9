/*
 * Read-only mapping of a document in the MongoDB collection user: every field has a getter and
 * none a setter, so an instance carries only what Spring Data read from the store.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "user")
public class User {

	@Id
	private ObjectId userId;
	private String userName;
	private String emailId;
	private String odbLoginId;
	private String policyName;
	/**
	 * A separate field from policyName, so the two names can differ for the same user.
	 */
	private String syncPolicyName;
	private String cloudBkpStoragePath;
	private String cloudSyncStoragePath;

	public ObjectId getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public String getPolicyName() {
		return policyName;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}

	public String getCloudBkpStoragePath() {
		return cloudBkpStoragePath;
	}

	public String getCloudSyncStoragePath() {
		return cloudSyncStoragePath;
	}
}
