/*
 * Maps a OneDrive backup policy with a read-only name, version limit, legal-hold flag and allowed
 * size per user.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "oneDriveBackupPolicy")
public class OneDriveBackupPolicy {

	@Id
	private ObjectId id;
	/**
	 * UserDao.getOneDrivePolicyForUserName returns the policy whose policyName equals the user's
	 * policy name.
	 */
	private String policyName;
	private int maxVersions;
	private boolean legalHoldEnabled;
	private long userSizeAllowed;

	public String getPolicyName() {
		return policyName;
	}

	public int getMaxVersions() {
		return maxVersions;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public long getUserSizeAllowed() {
		return userSizeAllowed;
	}
}
