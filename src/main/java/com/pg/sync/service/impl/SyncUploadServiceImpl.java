/*
 * Turns one synced file into two Mongo documents. insertSyncEntryForFile first upserts the file's
 * ConsolidatedImage, then writes a FileRevision that embeds that image under a freshly generated
 * id and reads the revision back. The other methods hand their work to FileDao, UtilService or
 * SyncCloudUploadService, return fixed chunk sizes, or read the whole failed-sync queue.
 * Collaborators arrive by field injection or through the setters.
 */
package com.pg.sync.service.impl;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.pg.dao.FileDao;
import com.pg.domain.FileInfo;
import com.pg.element.SyncFileElement;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;
import com.pg.sync.service.SyncUploadService;

import java.util.List;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Records synced files: one ConsolidatedImage per file of a user (by name and device path), one
 * FileRevision per upload. Both are written through MongoTemplate, since no DAO writes them; so
 * is the failed sync queue read, which no DAO reads.
 */
@Service
public class SyncUploadServiceImpl implements SyncUploadService {

	private static Logger logger = LoggerFactory.getLogger(SyncUploadServiceImpl.class);

	/** Chunk size and pft size in MiB; the sync policy carries none. */
	private static final int[] DEFAULT_CHUNK_DETAILS = { 4, 4 };

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private FileDao fileDao;

	@Autowired
	private UtilService utilService;

	@Autowired
	private SyncCloudUploadService syncCloudUploadService;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setSyncCloudUploadService(SyncCloudUploadService syncCloudUploadService) {
		this.syncCloudUploadService = syncCloudUploadService;
	}

	@Override
	public boolean uploadAllSyncFilesToLocalStorage(String cloudName, FileInfo fileInfo, String deviceId) {
		// Uploads through the cloud upload service, with the gateway name taken from fileInfo and
		// the cloud that utilService.getCloud(1) returns.
		return syncCloudUploadService.uploadAllSyncFilesToCloud(cloudName, fileInfo, fileInfo.getGatewayName(),
				utilService.getCloud(1));
	}

	@Override
	public long getThreadSize(String cloudName) {
		return fileDao.getThreadSize(cloudName);
	}

	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName, String userName) {
		fileDao.deleteSyncFile(fileInfo, cloudName);
	}

	@Override
	public FileRevision insertSyncEntryForFile(int cloudId, String cloudName, Cloud cloud, SyncFileElement syncFileElement,
			int miniCloudId, String deviceUUID, boolean isCompressed) {
		// Name, device path and user together pick out one image, so a repeat upload of the same
		// file updates that image instead of adding another.
		Query imageQuery = new Query(Criteria.where("fileName").is(syncFileElement.getFileName())
				.and("devicePath").is(syncFileElement.getFileCompletePath())
				.and("userName").is(syncFileElement.getUserName()));
		// miniCloud is a flag that is true only for a positive id, so 0 or -1 give false; every
		// other field is overwritten with the latest upload's values.
		Update imageUpdate = new Update().set("miniCloud", miniCloudId > 0)
				.set("folder", syncFileElement.isFolder())
				.set("md5", syncFileElement.getMd5checksum())
				.set("size", syncFileElement.getSize())
				.set("lastModifiedTimestamp", syncFileElement.getLastModifiedTimestamp())
				.set("metaData", syncFileElement.getMetaData())
				.set("gatewayName", syncFileElement.getGatewayName());
		// upsert creates the image when nothing matches, and returnNew makes the call hand back
		// the updated or created document, so a first upload still gets an image with its id.
		ConsolidatedImage consolidatedImage = mongoTemplate.findAndModify(imageQuery, imageUpdate,
				FindAndModifyOptions.options().upsert(true).returnNew(true), ConsolidatedImage.class);

		// Generated here so the revision can be written by upsert and then fetched by the same id;
		// each call makes a new id, so each upload adds one revision.
		ObjectId revisionId = new ObjectId();
		Update revisionUpdate = new Update().set("consolidatedImage", consolidatedImage)
				.set("compressed", isCompressed)
				.set("userName", syncFileElement.getUserName())
				.set("deviceUUID", deviceUUID)
				.set("md5", syncFileElement.getMd5checksum())
				.set("size", syncFileElement.getSize())
				.set("lastModifiedTimestamp", syncFileElement.getLastModifiedTimestamp())
				.set("gatewayName", syncFileElement.getGatewayName())
				.set("uploadedTimestamp", System.currentTimeMillis());
		// No document has this id yet, so the upsert inserts one from the query's id plus the set
		// fields.
		mongoTemplate.upsert(new Query(Criteria.where("id").is(revisionId)), revisionUpdate, FileRevision.class);
		logger.debug(consolidatedImage.getId() + " new sync revision " + revisionId);
		// Re-reads the stored revision, so the caller gets the document as Mongo holds it.
		return mongoTemplate.findById(revisionId, FileRevision.class);
	}

	@Override
	public int[] getChunkSizeForSyncUser(int cloudId, String cloudName, String deviceName) {
		// Hands out a copy, so a caller that changes the array cannot alter the {4, 4} default for
		// later calls.
		return DEFAULT_CHUNK_DETAILS.clone();
	}

	@Override
	public List<FileInfo> getSyncFailFilesForReUpload(String cloudName) {
		// The empty query returns every entry in the failed-sync collection, whatever cloudName
		// is.
		return mongoTemplate.find(new Query(), FileInfo.class, FileDao.SYNC_FAILED_QUEUE);
	}

	@Override
	public boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud) {
		return fileDao.restoreFailedFiles(fileInfo, cloud);
	}
}
