package com.zallavia.pcbd.dao;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.zallavia.pcbd.domain.FileRevision;

/**
 * Revisions of synced files, each holding its ConsolidatedImage. The product is single-tenant, so
 * cloud ids and names select nothing.
 */
public class FileRevisionDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public FileRevision getFileRevisionById(int cloudId, ObjectId revisionId) {
		return mongoTemplate.findById(revisionId, FileRevision.class);
	}

	/** The newest revision of the consolidated image (ids grow with time); null if none is left. */
	public FileRevision getLatestRevision(int cloudId, String userName, ObjectId consolidatedImageId) {
		Query query = new Query(Criteria.where("consolidatedImage.id").is(consolidatedImageId));
		return mongoTemplate.findOne(query.with(Sort.by(Sort.Direction.DESC, "id")), FileRevision.class);
	}

	/** Records where the revision's chunks are now stored ("ES": external storage). */
	public void updateExternalStorageStatusOfFile(int cloudId, String cloudName, ObjectId revisionId,
			String storagePlace) {
		mongoTemplate.updateFirst(new Query(Criteria.where("id").is(revisionId)),
				new Update().set("storagePlace", storagePlace), FileRevision.class);
	}
}
