package com.zallavia.pcbd.dao;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.zallavia.pcbd.domain.EncryptionKey;

/**
 * Salt keys per product type ("backup", "sync"). A key is valid from its timestamp until the next
 * key of the same type. The product is single-tenant, so the cloud id selects nothing.
 */
public class EncryptionKeyDao {

	private static final Sort NEWEST_FIRST = Sort.by(Sort.Direction.DESC, "timestamp");

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/** All keys of the product type, newest first. */
	public List<EncryptionKey> getAllEncryptionKeys(int cloudId, String productType) {
		return mongoTemplate.find(new Query(Criteria.where("productType").is(productType)).with(NEWEST_FIRST),
				EncryptionKey.class);
	}

	/** The key that was valid at timeStamp; an empty product type matches any type. Null if none. */
	public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String productType) {
		Query query = new Query(Criteria.where("timestamp").lte(timeStamp));
		if (StringUtils.isNotEmpty(productType)) {
			query.addCriteria(Criteria.where("productType").is(productType));
		}
		return mongoTemplate.findOne(query.with(NEWEST_FIRST), EncryptionKey.class);
	}
}
