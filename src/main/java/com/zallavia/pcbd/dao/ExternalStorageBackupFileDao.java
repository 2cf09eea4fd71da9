package com.zallavia.pcbd.dao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.helper.constant.PCHelperConstant.REVISION_STATUS;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Device;

/**
 * Stored files of external storage (their backup images and chunk lists) and the dedup records of
 * their chunks (ChunkDetail, saved with optimistic locking). The product is single-tenant, so cloud
 * ids and names select nothing.
 */
public class ExternalStorageBackupFileDao {

	/** Dedup scope (policy "dedup" value) that shares chunks across users; any other is per user. */
	public static final String GLOBAL_DEDUP = "GLOBAL";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * The stored record of backupId; for a file known only by its backup image, that image read as
	 * the record. Null if neither exists.
	 */
	public BackupFile getBackupFile(int cloudId, String cloudName, String userName, String backupId) {
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		ObjectId id = new ObjectId(backupId);
		BackupFile backupFile = mongoTemplate.findById(id, BackupFile.class);
		return backupFile != null ? backupFile : BackUpImageDao.findInAnyDevice(mongoTemplate, id, BackupFile.class);
	}

	public BackUpImage getBackupFileById(int cloudId, Device device, String backupId) {
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		if (device == null) {
			return BackUpImageDao.findInAnyDevice(mongoTemplate, new ObjectId(backupId), BackUpImage.class);
		}
		return mongoTemplate.findById(new ObjectId(backupId), BackUpImage.class,
				BackUpImageDao.collectionOf(mongoTemplate, device));
	}

	/** The files directly in basePath, newest version of each, deleted ones left out. */
	public List<BackUpImage> getBackupFilesForBasePath(int cloudId, String cloudName, String userName, Device device,
			String basePath) {
		return latestIn(basePath, false, device);
	}

	/** The folders directly in basePath, newest version of each, deleted ones left out. */
	public List<BackUpImage> getBackupFolderForBasePath(int cloudId, String cloudName, String userName,
			Device device, String basePath) {
		return latestIn(basePath, true, device);
	}

	/** Every stored version of folderPath/fileName that has chunks, on any device of the user. */
	public List<BackupFile> getBackupFilesForGivenPathAndFileName(int cloudId, String cloudName, String userName,
			String folderPath, String fileName) {
		List<BackupFile> backupFiles = new ArrayList<>();
		Query query = new Query(Criteria.where("devicePath").is(folderPath).and("fileName").is(fileName)
				.and("chunkFiles.0").exists(true));
		for (Device device : mongoTemplate.find(new Query(Criteria.where("userName").is(userName)), Device.class)) {
			backupFiles.addAll(mongoTemplate.find(query, BackupFile.class, BackUpImageDao.collectionOf(mongoTemplate, device)));
		}
		return backupFiles;
	}

	/**
	 * The dedup record of the chunk md5: any user's under the global scope, else the user's (the
	 * user name compared without case when ignoreUserNameCase). Null if none.
	 */
	public ChunkDetail getChunkDetailForMd5(int cloudId, String md5, String dedupScope, String userName,
			boolean forUpload, boolean ignoreUserNameCase) {
		Query query = new Query(Criteria.where("md5").is(md5));
		if (!GLOBAL_DEDUP.equalsIgnoreCase(dedupScope)) {
			Criteria user = Criteria.where("userName");
			query.addCriteria(ignoreUserNameCase && userName != null
					? user.regex("^" + Pattern.quote(userName) + "$", "i") : user.is(userName));
		}
		return mongoTemplate.findOne(query.with(Sort.by("id")), ChunkDetail.class);
	}

	/** The same lookup as getChunkDetailForMd5, over chunks of every product type. */
	public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedupScope, String userName,
			boolean forUpload, boolean ignoreUserNameCase) {
		return getChunkDetailForMd5(cloudId, md5, dedupScope, userName, forUpload, ignoreUserNameCase);
	}

	/** Versioned save: throws OptimisticLockingFailureException when the record changed since it was read. */
	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		mongoTemplate.save(chunkDetail);
	}

	private List<BackUpImage> latestIn(String basePath, boolean folder, Device device) {
		Query query = new Query(Criteria.where("devicePath").is(basePath).and("folder").is(folder));
		List<BackUpImage> images = new ArrayList<>();
		Set<String> names = new HashSet<>();
		for (BackUpImage image : mongoTemplate.find(query.with(BackUpImageDao.NEWEST_FIRST), BackUpImage.class,
				BackUpImageDao.collectionOf(mongoTemplate, device))) {
			if (names.add(image.getFileName()) && !REVISION_STATUS.DELETED.toString().equalsIgnoreCase(image.getStatus())) {
				images.add(image);
			}
		}
		return images;
	}
}
