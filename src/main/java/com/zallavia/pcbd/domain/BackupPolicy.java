/*
 * Maps a backup policy with read-only accessors: dedup setting as a string, two int size settings,
 * a version limit, a legal-hold flag and one embedded credentials object.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Backup policy; getCloudCredentials() is a single per-policy storage target (unlike Cloud's list).
 */
@Document(collection = "backupPolicy")
public class BackupPolicy {

	@Id
	private ObjectId id;
	/**
	 * UserDao.getBackupPolicyByPolicyName matches on this stored field, even though it has no
	 * getter.
	 */
	private String policyName;
	private String dedup;
	private int fileChunkableSize;
	private int pftSize;
	private int maxVersions;
	private boolean legalHoldEnabled;
	private CloudCredentials cloudCredentials;

	public String getDedup() {
		return dedup;
	}

	public int getFileChunkableSize() {
		return fileChunkableSize;
	}

	public int getPftSize() {
		return pftSize;
	}

	public int getMaxVersions() {
		return maxVersions;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public CloudCredentials getCloudCredentials() {
		return cloudCredentials;
	}
}
