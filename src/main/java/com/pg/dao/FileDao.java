package com.pg.dao;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;

/**
 * The gateway's interim queues: FileInfo records of files whose chunks lie in this gateway's
 * upload folder, waiting to be pushed to the clouds. Backup files wait in FileInfo's own
 * collection, sync files in SYNC_QUEUE; files whose upload failed wait in FAILED_QUEUE and
 * SYNC_FAILED_QUEUE until they are moved back. A queue is read per device and batch: ordered by
 * device UUID, then batch id, then arrival. The product is single-tenant, so cloud names and ids
 * select nothing.
 */
public class FileDao {

	private static Logger logger = LoggerFactory.getLogger(FileDao.class);

	public static final String SYNC_QUEUE = "syncFileInfo";
	public static final String FAILED_QUEUE = "failedFileInfo";
	public static final String SYNC_FAILED_QUEUE = "syncFailedFileInfo";

	/** Upload threads when the setting noOfJobThreads gives none. */
	private static final int DEFAULT_THREAD_SIZE = 4;

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public boolean saveFileInfo(FileInfo fileInfo, String cloudName, String userName) {
		return save(fileInfo, backupQueue());
	}

	public boolean saveFileInfoForSync(FileInfo fileInfo, String cloudName, String gatewayName) {
		return save(fileInfo, SYNC_QUEUE);
	}

	public void saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId) {
		save(fileInfo, backupQueue());
	}

	public void updateFileInfo(String cloudName, String gatewayName, FileInfo fileInfo) {
		save(fileInfo, backupQueue());
	}

	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		return save(fileInfo, backupQueue());
	}

	/** A queued file of this gateway, from the sync queue or the backup queue; null if not here. */
	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync) {
		return id == null ? null : mongoTemplate.findById(id, FileInfo.class, sync ? SYNC_QUEUE : backupQueue());
	}

	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		return getFileFromPG(userName, cloudName, dedupifiedBackupId, false);
	}

	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName,
			String dedupifiedBackupId) {
		return getFileFromPG(userName, cloudName, dedupifiedBackupId, false);
	}

	/** The backup queue per device and batch, without files this gateway has already passed on. */
	public List<FileInfo> getFilesForUpload(String cloudName) {
		return mongoTemplate.find(queued(), FileInfo.class, backupQueue());
	}

	public List<FileInfo> getFilesForSyncUpload(String cloudName) {
		return mongoTemplate.find(queued(), FileInfo.class, SYNC_QUEUE);
	}

	public List<FileInfo> getFaileFilesForReUpload(String cloudName) {
		return mongoTemplate.find(queued(), FileInfo.class, FAILED_QUEUE);
	}

	public void deleteFile(FileInfo fileInfo, String cloudName) {
		mongoTemplate.remove(byId(fileInfo.getId()), FileInfo.class, backupQueue());
	}

	public void deleteSyncFile(FileInfo fileInfo, String cloudName) {
		mongoTemplate.remove(byId(fileInfo.getId()), FileInfo.class, SYNC_QUEUE);
	}

	public void deleteSyncFile(FileInfo fileInfo, String cloudName, String gatewayName) {
		deleteSyncFile(fileInfo, cloudName);
	}

	/** Puts a file of the backup or sync queue into the matching failed queue. */
	public boolean restoreFailedFiles(FileInfo fileInfo, Cloud cloud) {
		if (mongoTemplate.exists(byId(fileInfo.getId()), FileInfo.class, SYNC_QUEUE)) {
			return move(fileInfo, SYNC_QUEUE, SYNC_FAILED_QUEUE);
		}
		return move(fileInfo, backupQueue(), FAILED_QUEUE);
	}

	public void moveFailedFilesToBkpQueue(FileInfo fileInfo, String cloudName) {
		move(fileInfo, FAILED_QUEUE, backupQueue());
	}

	public void moveSyncFailedFilesToBkpQueue(FileInfo fileInfo, String cloudName) {
		move(fileInfo, SYNC_FAILED_QUEUE, SYNC_QUEUE);
	}

	/** Records the chunks uploaded so far (key: chunk name with '.' as '_'), so an upload can resume. */
	public void updateUploadedChunks(String cloudName, Map<String, ChunkFile> uploadedChunks, FileInfo fileInfo) {
		mongoTemplate.updateFirst(byId(fileInfo.getId()), new Update().set("uploadedChunks", uploadedChunks),
				FileInfo.class, backupQueue());
	}

	/** As updateUploadedChunks, adding the KB this chunk took in the cloud. */
	public void updateUploadedChunksAndSize(Cloud cloud, Long sizeInCloudKB, FileInfo fileInfo,
			Map<String, ChunkFile> uploadedChunks) {
		Update update = new Update().set("uploadedChunks", uploadedChunks).inc("storageUtilizedInCloud",
				sizeInCloudKB == null ? 0L : sizeInCloudKB);
		mongoTemplate.updateFirst(byId(fileInfo.getId()), update, FileInfo.class, backupQueue());
	}

	public long getThreadSize(String cloudName) {
		int threads = PCHelperConstant.getJobThreadLimit();
		return threads > 0 ? threads : DEFAULT_THREAD_SIZE;
	}

	/**
	 * The stored record of a backed-up file, or one made from the file while it is still queued
	 * here; null if neither exists.
	 */
	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		if (backupId == null) {
			return null;
		}
		BackupFile backupFile = mongoTemplate.findById(backupId, BackupFile.class);
		FileInfo fileInfo = backupFile == null ? getFileFromPG(userName, cloudName, backupId, false) : null;
		if (fileInfo == null && backupFile == null) {
			fileInfo = getFileFromPG(userName, cloudName, backupId, true);
		}
		return fileInfo == null ? backupFile : toBackupFile(fileInfo);
	}

	/** Deletes the file's records on this gateway: its stored record and its queue entries. */
	public void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		mongoTemplate.remove(byId(backupId), BackupFile.class);
		for (String queue : new String[] { backupQueue(), SYNC_QUEUE, FAILED_QUEUE, SYNC_FAILED_QUEUE }) {
			mongoTemplate.remove(byId(backupId), FileInfo.class, queue);
		}
	}

	public BackupFile getSyncFile(String userName, String cloudName, String syncId, String gatewayName) {
		return syncId == null ? null : mongoTemplate.findById(syncId, BackupFile.class, SyncFileDao.SYNC_FILE_COLLECTION);
	}

	public ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int cloudId, String fileName, String filePath,
			String userName) {
		Query query = new Query(Criteria.where("fileName").is(fileName).and("devicePath").is(filePath)
				.and("userName").is(userName));
		return mongoTemplate.findOne(query, ConsolidatedImage.class);
	}

	/** Removes the backup image backupId from the device collection destCollection. */
	public void removeBackupFile(int cloudId, String backupId, String destCollection) {
		if (ObjectId.isValid(backupId)) {
			String collection = StringUtils.isEmpty(destCollection)
					? BackUpImageDao.collectionOf(mongoTemplate, null) : destCollection;
			mongoTemplate.remove(byId(new ObjectId(backupId)), BackUpImage.class, collection);
		}
	}

	public void removeFileInfoForAlreadyExists(String driveFileInfoId) {
		if (ObjectId.isValid(driveFileInfoId)) {
			mongoTemplate.remove(byId(new ObjectId(driveFileInfoId)), DriveFileInfo.class);
		}
	}

	/** Removes the sync revision, and its consolidated image once no revision is left. */
	public void removeSyncFile(int cloudId, String syncRevisionId, String consolidatedImageId) {
		if (ObjectId.isValid(syncRevisionId)) {
			mongoTemplate.remove(byId(new ObjectId(syncRevisionId)), FileRevision.class);
		}
		if (ObjectId.isValid(consolidatedImageId)) {
			ObjectId imageId = new ObjectId(consolidatedImageId);
			if (!mongoTemplate.exists(new Query(Criteria.where("consolidatedImage.id").is(imageId)), FileRevision.class)) {
				mongoTemplate.remove(byId(imageId), ConsolidatedImage.class);
			}
		}
	}

	private String backupQueue() {
		return mongoTemplate.getCollectionName(FileInfo.class);
	}

	private static Query byId(Object id) {
		return new Query(Criteria.where("id").is(id));
	}

	private static Query queued() {
		Query query = new Query();
		String gatewayName = PCHelperConstant.getPropertyFileValueGatewayname();
		if (StringUtils.isNotEmpty(gatewayName)) {
			query.addCriteria(Criteria.where("processedPgList").ne(gatewayName));
		}
		return query.with(Sort.by("deviceUUID", "batchId", "id"));
	}

	private boolean save(FileInfo fileInfo, String collection) {
		try {
			mongoTemplate.save(fileInfo, collection);
			return true;
		} catch (DataAccessException e) {
			logger.error("Could not queue file " + fileInfo.getId() + " in " + collection + " : " + e.getMessage());
			return false;
		}
	}

	private boolean move(FileInfo fileInfo, String from, String to) {
		if (!save(fileInfo, to)) {
			return false;
		}
		mongoTemplate.remove(byId(fileInfo.getId()), FileInfo.class, from);
		return true;
	}

	private static BackupFile toBackupFile(FileInfo fileInfo) {
		BackupFile backupFile = new BackupFile();
		backupFile.setId(fileInfo.getId());
		if (ObjectId.isValid(fileInfo.getId())) {
			backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		}
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());
		backupFile.setGatewayName(fileInfo.getGatewayName());
		backupFile.setMd5(fileInfo.getMd5());
		backupFile.setSize(fileInfo.getSize());
		backupFile.setCompressed(fileInfo.isCompressed());
		backupFile.setUploadedTimestamp(fileInfo.getUploadedTimestamp());
		for (String chunk : fileInfo.getChunkFiles()) {
			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setFileName(chunk);
			backupFile.getChunkFiles().add(chunkFile);
		}
		return backupFile;
	}
}
