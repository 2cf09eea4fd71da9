package com.pg.dao;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.domain.BackupFile;
import com.zallavia.pcbd.domain.MiniCloud;

/**
 * Stored sync files (BackupFile records with their chunk lists, in SYNC_FILE_COLLECTION, one per
 * revision id) and the mini clouds. The product is single-tenant, so cloud ids and names select
 * nothing.
 */
public class SyncFileDao {

	/** Collection of the stored sync files, written by UtilService.saveSyncFileInfo. */
	public static final String SYNC_FILE_COLLECTION = "syncFile";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public List<MiniCloud> getAllMiniClouds(int cloudId) {
		return mongoTemplate.findAll(MiniCloud.class);
	}

	/** The user's most recently stored sync file (ids grow with time); null if none. */
	public com.zallavia.pcbd.domain.BackupFile getLastSyncFile(int cloudId, String cloudName, String userName) {
		Query query = new Query(Criteria.where("userName").is(userName)).with(Sort.by(Sort.Direction.DESC, "id"));
		return mongoTemplate.findOne(query, com.zallavia.pcbd.domain.BackupFile.class, SYNC_FILE_COLLECTION);
	}

	/** A stored sync file with the same content (md5) that has chunks; null if none. */
	public BackupFile getSyncFileForMd5(int cloudId, String cloudName, String userName, String deviceUUID,
			String md5) {
		Query query = new Query(Criteria.where("md5").is(md5).and("chunkFiles.0").exists(true));
		return mongoTemplate.findOne(query, BackupFile.class, SYNC_FILE_COLLECTION);
	}
}
