package com.zallavia.pcbd.dao;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.OneDriveBackupPolicy;
import com.zallavia.pcbd.domain.User;

/**
 * Users and the policies assigned to them. The product is single-tenant, so the cloud id selects
 * nothing.
 */
public class UserDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public User getUserByName(int cloudId, String userName) {
		return mongoTemplate.findOne(new Query(Criteria.where("userName").is(userName)), User.class);
	}

	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName) {
		return mongoTemplate.findOne(new Query(Criteria.where("policyName").is(policyName)), BackupPolicy.class);
	}

	/** The OneDrive policy named by the user's policy name; null for an unknown user. */
	public OneDriveBackupPolicy getOneDrivePolicyForUserName(int cloudId, String userName) {
		User user = getUserByName(cloudId, userName);
		if (user == null) {
			return null;
		}
		return mongoTemplate.findOne(new Query(Criteria.where("policyName").is(user.getPolicyName())),
				OneDriveBackupPolicy.class);
	}
}
