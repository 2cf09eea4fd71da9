/*
 * Fetches one JobConfig document by its serverName field through MongoTemplate; the result is null
 * when none matches.
 */
package com.pg.service.impl;

import com.pg.domain.JobConfig;
import com.pg.service.JobConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Reads the job configuration straight from MongoDB. The product is single-tenant, so the cloud id
 * selects nothing.
 */
@Service
public class JobConfigServiceImpl implements JobConfigService {

	@Autowired
	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public JobConfig getJobConfigByServerName(int cloudId, String serverName) {
		// Under MongoDB's equality rules, a null serverName matches documents whose serverName is
		// null or missing.
		return mongoTemplate.findOne(new Query(Criteria.where("serverName").is(serverName)), JobConfig.class);
	}
}
