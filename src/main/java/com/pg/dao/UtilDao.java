package com.pg.dao;

import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.DeletedBackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.OneDriveBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Reads and writes of the reference data (clouds, users, devices, policies, keys, tokens) and of
 * the records UtilService keeps: batches, overviews, storage counters, logs and queues.
 * <ul>
 * <li>BackUpImages live in the collection named by Device.destCollection (default: BackUpImage's
 * own).</li>
 * <li>Storage counters are kept in KB on the user and device records: storageUtilized,
 * latestVersionStorageUtilized, pgStorageUtilized (held on gateways), cloudStorageUtilized,
 * syncStorageUtilized. Quotas are the policies' userSizeAllowed, in MB, 0 for none.</li>
 * <li>The OneDrive server's batch queue is the collection odBackupBatch (BackupBatch records with
 * odbPolicyName); the device's delta tokens are deltaToken and prevDeltaToken on the device record;
 * pending device events are the collection eventHub (deviceUUID, eventType).</li>
 * </ul>
 */
public class UtilDao {

	public static final String OD_BATCH_COLLECTION = "odBackupBatch";
	private static final String EVENT_HUB_COLLECTION = "eventHub";
	private static final String SYNC_OVERVIEW_COLLECTION = "syncOverview";
	private static final String DAILY_SYNC_OVERVIEW_COLLECTION = "dailySyncOverView";
	private static final String DELETED_USERS_COLLECTION = "deletedUsers";
	private static final String NETWORK_THROTTLING_COLLECTION = "networkThrottling";
	private static final String ID = "id";
	private static final String USER_NAME = "userName";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String POLICY_NAME = "policyName";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/** A valid hex id as ObjectId, anything else as it is. */
	public static Object toId(String id) {
		return id != null && ObjectId.isValid(id) ? new ObjectId(id) : id;
	}

	private static Query by(String key, Object value) {
		return new Query(Criteria.where(key).is(value));
	}

	private static Criteria userNameIs(String userName) {
		return Criteria.where(USER_NAME).regex("^" + java.util.regex.Pattern.quote(String.valueOf(userName)) + "$", "i");
	}

	public <T> List<T> findAll(Class<?> entityClass, Class<T> resultClass) {
		return mongoTemplate.findAll(resultClass, mongoTemplate.getCollectionName(entityClass));
	}

	public void save(Object entity) {
		mongoTemplate.save(entity);
	}

	public void remove(Object id, Class<?> entityClass) {
		mongoTemplate.remove(by(ID, id), entityClass);
	}

	// ---- clouds, users, devices, policies ----

	public Cloud getCloud(int cloudId) {
		return mongoTemplate.findOne(by("cloudId", cloudId), Cloud.class);
	}

	public User getUserForName(int cloudId, String userName) {
		if (StringUtils.isEmpty(userName)) {
			return null;
		}
		return mongoTemplate.findOne(new Query(userNameIs(userName)), User.class);
	}

	public User getUserInfo(int cloudId, String userName, String userId) {
		if (StringUtils.isEmpty(userId)) {
			return getUserForName(cloudId, userName);
		}
		return mongoTemplate.findOne(by("userId", toId(userId)), User.class);
	}

	public List<User> getAllUsers(int cloudId, String cloudName) {
		return mongoTemplate.findAll(User.class);
	}

	public List<User> getUsersForPolicy(String policyName) {
		return mongoTemplate.find(by(POLICY_NAME, policyName), User.class);
	}

	public void updateUser(String userName, String field, Object value) {
		mongoTemplate.updateFirst(new Query(userNameIs(userName)), Update.update(field, value), User.class);
	}

	public Device getDeviceForUUID(String deviceUUID) {
		return mongoTemplate.findOne(by(DEVICE_UUID, deviceUUID), Device.class);
	}

	public List<Device> getAllDevicesForUser(int cloudId, String userName) {
		return mongoTemplate.find(new Query(userNameIs(userName)), Device.class);
	}

	public List<Device> getAllDevices() {
		return mongoTemplate.findAll(Device.class);
	}

	/** Sets the device's OneDrive delta token back to the previous one, when there is one. */
	public void rollbackDeltaToken(String deviceUUID) {
		Document device = mongoTemplate.findOne(by(DEVICE_UUID, deviceUUID), Document.class,
				mongoTemplate.getCollectionName(Device.class));
		if (device != null && device.get("prevDeltaToken") != null) {
			mongoTemplate.updateFirst(by(DEVICE_UUID, deviceUUID), Update.update("deltaToken", device.get("prevDeltaToken")),
					Device.class);
		}
	}

	public BackupPolicy getBackupPolicy(int cloudId, String policyName) {
		return mongoTemplate.findOne(by(POLICY_NAME, policyName), BackupPolicy.class);
	}

	public SyncPolicy getSyncPolicy(String policyName) {
		return mongoTemplate.findOne(by(POLICY_NAME, policyName), SyncPolicy.class);
	}

	public List<OneDriveBackupPolicy> getOneDrivePolicies() {
		return mongoTemplate.findAll(OneDriveBackupPolicy.class);
	}

	/** The quota (userSizeAllowed, MB) of the named policy of that class; 0 when none is set. */
	public double getSizeAllowed(Class<?> policyClass, String policyName) {
		Document policy = mongoTemplate.findOne(by(POLICY_NAME, policyName), Document.class,
				mongoTemplate.getCollectionName(policyClass));
		Object size = policy == null ? null : policy.get("userSizeAllowed");
		return size instanceof Number ? ((Number) size).doubleValue() : 0;
	}

	// ---- storage counters (KB) ----

	public long getUserStorage(String userName, String field) {
		Document user = mongoTemplate.findOne(new Query(userNameIs(userName)), Document.class,
				mongoTemplate.getCollectionName(User.class));
		Object value = user == null ? null : user.get(field);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	/** Adds kb to the counter on the user's record and, when deviceUUID is given, on the device's. */
	public void addStorage(String userName, String deviceUUID, String field, long kb) {
		if (kb == 0) {
			return;
		}
		if (StringUtils.isNotEmpty(userName)) {
			mongoTemplate.updateFirst(new Query(userNameIs(userName)), new Update().inc(field, kb), User.class);
		}
		if (StringUtils.isNotEmpty(deviceUUID)) {
			mongoTemplate.updateFirst(by(DEVICE_UUID, deviceUUID), new Update().inc(field, kb), Device.class);
		}
	}

	// ---- keys and tokens ----

	/** The newest key of the product type. */
	public EncryptionKey getLatestEncryptionKey(String productType) {
		Query query = StringUtils.isEmpty(productType) ? new Query() : by("productType", productType);
		return mongoTemplate.findOne(query.with(Sort.by(Sort.Direction.DESC, "timestamp")), EncryptionKey.class);
	}

	/** The key that was current at timeStamp; an empty product type matches any. */
	public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String productType) {
		Criteria criteria = Criteria.where("timestamp").lte(timeStamp);
		if (StringUtils.isNotEmpty(productType)) {
			criteria.and("productType").is(productType);
		}
		return mongoTemplate.findOne(new Query(criteria).with(Sort.by(Sort.Direction.DESC, "timestamp")),
				EncryptionKey.class);
	}

	/** The cloud-wide service-account token record. */
	public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId) {
		return mongoTemplate.findOne(by("serviceAcct", true), PciAuthorizationTokens.class);
	}

	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName) {
		return mongoTemplate.findOne(new Query(userNameIs(userName).and("serviceAcct").ne(true)),
				PciAuthorizationTokens.class);
	}

	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(ObjectId userId) {
		return mongoTemplate.findOne(new Query(Criteria.where("userId").is(userId).and("serviceAcct").ne(true)),
				PciAuthorizationTokens.class);
	}

	/** Stores refreshed tokens on the user's record, or on the service account's when userName is null. */
	public void updatePciAuthorizationTokens(String userName, String accessToken, String refreshToken) {
		Query query = userName == null ? by("serviceAcct", true)
				: new Query(userNameIs(userName).and("serviceAcct").ne(true));
		Update update = Update.update("accessToken", accessToken);
		if (StringUtils.isNotEmpty(refreshToken)) {
			update.set("refreshToken", refreshToken);
		}
		mongoTemplate.updateFirst(query, update, PciAuthorizationTokens.class);
	}

	// ---- blacklist ----

	public BlackListUser getBlackListUser(String userName, String localHost) {
		return mongoTemplate.findOne(new Query(userNameIs(userName).and("localHost").is(localHost)), BlackListUser.class);
	}

	public List<String> getAllBlackListUserNames() {
		return mongoTemplate.findDistinct(new Query(), USER_NAME, BlackListUser.class, String.class);
	}

	public void deleteBlackListUser(String userName, String localHost) {
		mongoTemplate.remove(new Query(userNameIs(userName).and("localHost").is(localHost)), BlackListUser.class);
	}

	// ---- backup batches, OneDrive server queue, events ----

	public BackupBatch getBackupBatch(String batchId) {
		return ObjectId.isValid(String.valueOf(batchId)) ? mongoTemplate.findById(new ObjectId(batchId), BackupBatch.class)
				: null;
	}

	/** Writes the batch's set fields over the stored record, so a stop or pause code set by others stays. */
	public void saveBackupBatch(BackupBatch backupBatch) {
		Document fields = new Document();
		mongoTemplate.getConverter().write(backupBatch, fields);
		fields.remove("_id");
		mongoTemplate.upsert(by(ID, backupBatch.getId()), Update.fromDocument(new Document("$set", fields)),
				BackupBatch.class);
	}

	public void updateBackupBatch(Object batchId, Update update) {
		mongoTemplate.updateFirst(by(ID, batchId), update, BackupBatch.class);
	}

	public void updateBatchesOfDevice(String deviceUUID, String fromStatus, Update update) {
		mongoTemplate.updateMulti(new Query(Criteria.where(DEVICE_UUID).is(deviceUUID).and("status").is(fromStatus)), update,
				BackupBatch.class);
	}

	/** The device's first (sort ASC) or latest (DESC) batch, only of the given status when one is given. */
	public BackupBatch getBatchOfDevice(String deviceUUID, String status, Sort.Direction direction) {
		Criteria criteria = Criteria.where(DEVICE_UUID).is(deviceUUID);
		if (status != null) {
			criteria.and("status").is(status);
		}
		return mongoTemplate.findOne(new Query(criteria).with(Sort.by(direction, "batchEndTimestamp")), BackupBatch.class);
	}

	public List<BackupBatch> getOdBatches(String policyName) {
		return mongoTemplate.find(new Query(Criteria.where("odbPolicyName").is(policyName).and("status").ne("PAUSED")),
				BackupBatch.class, OD_BATCH_COLLECTION);
	}

	public void deleteOdBatch(ObjectId batchId) {
		mongoTemplate.remove(by(ID, batchId), BackupBatch.class, OD_BATCH_COLLECTION);
	}

	public void pauseOdBatch(ObjectId batchId) {
		mongoTemplate.updateFirst(by(ID, batchId), Update.update("status", "PAUSED"), BackupBatch.class,
				OD_BATCH_COLLECTION);
	}

	public List<DriveFileInfo> getDriveFileInfos(String batchId) {
		Query query = batchId == null ? new Query() : by("backupBatchId", batchId);
		return mongoTemplate.find(query, DriveFileInfo.class);
	}

	public void deleteEvents(String deviceUUID, String eventType) {
		mongoTemplate.remove(new Query(Criteria.where(DEVICE_UUID).is(deviceUUID).and("eventType").is(eventType)),
				EVENT_HUB_COLLECTION);
	}

	// ---- overviews and logs ----

	public DeviceBackupOverView getDeviceBackupOverView(String deviceUUID) {
		return mongoTemplate.findOne(by(DEVICE_UUID, deviceUUID), DeviceBackupOverView.class);
	}

	public void createDeviceBackupOverView(Device device, String emailId) {
		mongoTemplate.upsert(by(DEVICE_UUID, device.getDeviceUUID()),
				new Update().setOnInsert("deviceName", device.getDeviceName()).setOnInsert(USER_NAME, device.getUserName())
						.setOnInsert("emailId", emailId),
				DeviceBackupOverView.class);
	}

	public void updateDeviceBackupOverView(String deviceUUID, Update update) {
		mongoTemplate.updateFirst(by(DEVICE_UUID, deviceUUID), update, DeviceBackupOverView.class);
	}

	/** Sets the restart id and appends the failed files, creating the log when missing. */
	public void updateBackupLog(BackupLog backupLog) {
		Update update = Update.update("restartId", backupLog.getRestartId()).set(DEVICE_UUID, backupLog.getDeviceUUID());
		if (!backupLog.getFailedFiles().isEmpty()) {
			update.push("failedFiles").each(backupLog.getFailedFiles().toArray());
		}
		mongoTemplate.upsert(by(ID, backupLog.getId()), update, BackupLog.class);
	}

	/** Adds to the counters of the cloud-wide sync overview (key "cloud") or of a daily one (key = date). */
	public void incSyncOverview(boolean daily, String key, Update increments) {
		mongoTemplate.upsert(by("_id", key), increments, daily ? DAILY_SYNC_OVERVIEW_COLLECTION : SYNC_OVERVIEW_COLLECTION);
	}

	// ---- backup images (per-device collections) ----

	public String getImageCollection(Device device) {
		return BackUpImageDao.collectionOf(mongoTemplate, device);
	}

	/** Every collection that may hold backup images. */
	public List<String> getImageCollections() {
		List<String> names = new ArrayList<String>(
				mongoTemplate.findDistinct(new Query(), "destCollection", Device.class, String.class));
		names.remove(null);
		String defaultName = mongoTemplate.getCollectionName(BackUpImage.class);
		if (!names.contains(defaultName)) {
			names.add(defaultName);
		}
		return names;
	}

	public BackUpImage getBackUpImage(Device device, Object id) {
		return mongoTemplate.findById(id, BackUpImage.class, getImageCollection(device));
	}

	public void removeBackUpImage(Device device, Object id) {
		mongoTemplate.remove(by(ID, id), BackUpImage.class, getImageCollection(device));
	}

	/** Sets a field on the image with that id, wherever it is stored. */
	public void updateBackUpImage(Object id, String field, Object value) {
		for (String collection : getImageCollections()) {
			if (mongoTemplate.updateFirst(by(ID, id), Update.update(field, value), BackUpImage.class, collection)
					.getMatchedCount() > 0) {
				return;
			}
		}
	}

	public void saveImageChunks(Device device, Object id, List<ChunkFile> chunkFiles, String storagePlace) {
		Update update = Update.update("chunkFiles", chunkFiles);
		if (storagePlace != null) {
			update.set("storagePlace", storagePlace);
		}
		mongoTemplate.updateFirst(by(ID, id), update, BackUpImage.class, getImageCollection(device));
	}

	public void setImagesUserName(Device device, String userName) {
		mongoTemplate.updateMulti(new Query(), Update.update(USER_NAME, userName), BackUpImage.class,
				getImageCollection(device));
	}

	public List<BackUpImage> getBackUpImages(Device device, Criteria criteria, int skip, int limit, String sortField) {
		Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, sortField)).skip(skip);
		if (limit > 0) {
			query.limit(limit);
		}
		return mongoTemplate.find(query, BackUpImage.class, getImageCollection(device));
	}

	public long countBackUpImages(Device device, Criteria criteria) {
		return mongoTemplate.count(new Query(criteria), BackUpImage.class, getImageCollection(device));
	}

	/** The user's most recent image that has chunks, read as a backup file record. */
	public com.zallavia.pcbd.domain.BackupFile getLastBackupFile(int cloudId, String cloudName, String userName) {
		com.zallavia.pcbd.domain.BackupFile latest = null;
		for (Device device : getAllDevicesForUser(cloudId, userName)) {
			Query query = new Query(Criteria.where("chunkFiles.0").exists(true)).with(Sort.by(Sort.Direction.DESC, "_id"));
			com.zallavia.pcbd.domain.BackupFile file = mongoTemplate.findOne(query, com.zallavia.pcbd.domain.BackupFile.class,
					getImageCollection(device));
			if (file != null && (latest == null || file.getId().compareTo(latest.getId()) > 0)) {
				latest = file;
			}
		}
		return latest;
	}

	// ---- gateway queues (FileDao's collections) and stored sync files (SyncFileDao's) ----

	/** A file of the backup queue, whichever gateway queued it. */
	public FileInfo getFileInfo(String id) {
		return mongoTemplate.findById(id, FileInfo.class);
	}

	public void saveFileInfo(FileInfo fileInfo, boolean sync) {
		mongoTemplate.save(fileInfo, sync ? FileDao.SYNC_QUEUE : mongoTemplate.getCollectionName(FileInfo.class));
	}

	/** Removes the ids from the backup and the sync queue. */
	public void removeFileInfo(Collection<String> ids) {
		mongoTemplate.remove(new Query(Criteria.where(ID).in(ids)), FileInfo.class);
		mongoTemplate.remove(new Query(Criteria.where(ID).in(ids)), FileInfo.class, FileDao.SYNC_QUEUE);
	}

	public BackupFile getSyncFile(String id) {
		return mongoTemplate.findById(id, BackupFile.class, SyncFileDao.SYNC_FILE_COLLECTION);
	}

	/** Stores the sync file with its user's name, which SyncFileDao selects by. */
	public void saveSyncFile(BackupFile backupFile, String userName) {
		Document document = new Document();
		mongoTemplate.getConverter().write(backupFile, document);
		document.put(USER_NAME, userName);
		mongoTemplate.save(document, SyncFileDao.SYNC_FILE_COLLECTION);
	}

	public void removeSyncFile(String id) {
		mongoTemplate.remove(by(ID, toId(id)), BackupFile.class, SyncFileDao.SYNC_FILE_COLLECTION);
	}

	public BackupFile getLatestSyncFile(String filePath, String fileName, String deviceUUID) {
		Query query = new Query(Criteria.where("filePath").is(filePath).and("fileName").is(fileName).and(DEVICE_UUID)
				.is(deviceUUID)).with(Sort.by(Sort.Direction.DESC, "uploadedTimestamp"));
		return mongoTemplate.findOne(query, BackupFile.class, SyncFileDao.SYNC_FILE_COLLECTION);
	}

	// ---- sync revisions, chunks, trash ----

	public List<FileRevision> getFileRevisionsBefore(long uploadedDate, String userName) {
		Criteria criteria = Criteria.where("uploadedDate").lt(uploadedDate);
		if (userName != null) {
			criteria.andOperator(userNameIs(userName));
		}
		return mongoTemplate.find(new Query(criteria), FileRevision.class);
	}

	/** Removes the revision, and its consolidated image once no revision refers to it. */
	public void removeRevision(Object revisionId, Object consolidatedImageId) {
		mongoTemplate.remove(by(ID, revisionId), FileRevision.class);
		if (consolidatedImageId != null
				&& !mongoTemplate.exists(by("consolidatedImage._id", consolidatedImageId), FileRevision.class)) {
			mongoTemplate.remove(by(ID, consolidatedImageId), ConsolidatedImage.class);
		}
	}

	public void removeConsolidatedImage(ObjectId id) {
		mongoTemplate.remove(by(ID, id), ConsolidatedImage.class);
		mongoTemplate.remove(by("consolidatedImage._id", id), FileRevision.class);
	}

	public void releaseChunks(List<String> md5s, String productType) {
		mongoTemplate.updateMulti(new Query(Criteria.where("md5").in(md5s).and("productType").is(productType)),
				new Update().inc("refCount", -1), ChunkDetail.class);
	}

	public void deleteUnReferencedChunks() {
		mongoTemplate.remove(new Query(Criteria.where("refCount").lte(0)), ChunkDetail.class);
	}

	/** Removes the trash entries created before the given time. */
	public void deleteDeletedBackUpImagesBefore(java.util.Date date) {
		mongoTemplate.remove(new Query(Criteria.where(ID).lt(new ObjectId(date))), DeletedBackUpImage.class);
	}

	// ---- jobs, failed files, other tables ----

	/** The job record; created empty when missing, so callers always get one. */
	public DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, ObjectId jobId) {
		DeviceBackupJob job = mongoTemplate.findById(jobId, DeviceBackupJob.class);
		if (job == null) {
			mongoTemplate.upsert(by(ID, jobId), Update.update(DEVICE_UUID, deviceUUID), DeviceBackupJob.class);
			job = mongoTemplate.findById(jobId, DeviceBackupJob.class);
		}
		return job;
	}

	public void registerJob(DeviceBackupJob job, int cloudId) {
		mongoTemplate.save(job);
	}

	private static String failedCollection(boolean sync) {
		return sync ? FileDao.SYNC_FAILED_QUEUE : FileDao.FAILED_QUEUE;
	}

	/** Failed files (queued FileInfo records) of the device, of backup or of sync. */
	public List<FailedFileInfo> getFailedFiles(boolean sync, String deviceUUID) {
		return mongoTemplate.find(by(DEVICE_UUID, deviceUUID), FailedFileInfo.class, failedCollection(sync));
	}

	public void saveFailedFile(boolean sync, FileInfo fileInfo) {
		mongoTemplate.save(fileInfo, failedCollection(sync));
	}

	public void removeFailedFile(boolean sync, String id) {
		mongoTemplate.remove(by("_id", toId(id)), failedCollection(sync));
	}

	public <T> List<T> getDeletedUsers(Class<T> resultClass) {
		return mongoTemplate.findAll(resultClass, DELETED_USERS_COLLECTION);
	}

	public <T> List<T> getNetworkThrottling(String nodeType, String localHostName, Class<T> resultClass) {
		return mongoTemplate.find(new Query(Criteria.where("nodeType").is(nodeType).and("localHostName").is(localHostName)),
				resultClass, NETWORK_THROTTLING_COLLECTION);
	}
}
