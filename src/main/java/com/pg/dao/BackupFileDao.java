package com.pg.dao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.CollectionUtils;

import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.helper.constant.PCHelperConstant.REVISION_STATUS;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.query.util.BackupFileQueryElement;

/**
 * Backed-up files as restores read them: the backup images in each device's collection, turned
 * into BackupFiles where callers want those. A restore of a path takes the files (not folders)
 * named by it: with a file name that one file, else everything under the folder (or only directly
 * in it, for the immediate folder level); all versions but deleted ones, or only the newest version
 * of each file unless that is a deletion. The product is single-tenant, so cloud ids, names and
 * user names select nothing.
 */
public class BackupFileDao {

	private static Logger logger = LoggerFactory.getLogger(BackupFileDao.class);

	/** Backup ids the agents are asked to send again, one document per id. */
	public static final String RE_BACKUP_COLLECTION = "reBackupFile";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public long countOfBackupFileLatestRecords(int cloudId, String cloudName, String deviceUUID, String devicePath,
			String fileName, String userName) {
		return findImages(devicePath, fileName, false, true, null, getDevice(deviceUUID)).size();
	}

	public long totalCountOfAllBackupFileVersions(int cloudId, String cloudName, String deviceUUID,
			String devicePath, String fileName, String userName) {
		return findImages(devicePath, fileName, false, false, null, getDevice(deviceUUID)).size();
	}

	public boolean deleteBackupFileForIDFromReBackup(int cloudId, ObjectId backupId) {
		mongoTemplate.remove(new Query(Criteria.where("_id").is(backupId)), RE_BACKUP_COLLECTION);
		return true;
	}

	public List<PrivacyGateway> getAllGateways(int cloudId) {
		return mongoTemplate.findAll(PrivacyGateway.class);
	}

	/**
	 * The older stored records (com.zallavia.pcbd.domain.BackupFile) of the given ids, with the md5
	 * of md5ById (key: id hex). Ids without such a record are left out.
	 */
	public List<BackupFile> getBackupFilesForBackupImageId(String cloudName, String userName, String deviceUUID,
			int cloudId, Map<String, Long> fileVersionMap, List<ObjectId> backupIds, Map<String, String> md5ById) {
		List<BackupFile> backupFiles = new ArrayList<>();
		if (CollectionUtils.isEmpty(backupIds)) {
			return backupFiles;
		}
		for (com.zallavia.pcbd.domain.BackupFile old : mongoTemplate.find(
				new Query(Criteria.where("id").in(backupIds)), com.zallavia.pcbd.domain.BackupFile.class)) {
			BackupFile backupFile = new BackupFile();
			backupFile.setId(old.getId().toString());
			backupFile.setBackupId(old.getId());
			backupFile.setDeviceUUID(old.getDeviceUUID());
			backupFile.setMd5(md5ById.get(old.getId().toString()));
			addChunks(old.getChunkFiles(), backupFile);
			backupFiles.add(backupFile);
		}
		return backupFiles;
	}

	/** One page (from the query's skip value) of the path's files; null on a database error. */
	public List<BackUpImage> getBackupFilesForGivenPathfromBackupImage(String isImmediateFolderLevel,
			BackupFileQueryElement query, Device device, boolean latestOnly, String serverModifiedTime) {
		try {
			Device queryDevice = device != null ? device : getDevice(query.getDeviceUUID());
			List<BackUpImage> images = findImages(query.getDevicePath(), query.getFileName(),
					"true".equalsIgnoreCase(isImmediateFolderLevel), latestOnly, serverModifiedTime, queryDevice);
			int skip = Math.min(Math.max(query.getSkipValue(), 0), images.size());
			return new ArrayList<>(images.subList(skip, images.size()));
		} catch (RuntimeException e) {
			logger.error("Could not read backup images of " + query.getDeviceUUID() + " : " + e.getMessage());
			return null;
		}
	}

	public List<BackUpImage> getLatestBackupFilesForGivenPathFromBackupImage(BackupFileQueryElement query,
			Device device, String serverModifiedTime) {
		List<BackUpImage> images = getBackupFilesForGivenPathfromBackupImage(null, query, device, true,
				serverModifiedTime);
		return images == null ? new ArrayList<>() : images;
	}

	/**
	 * The backup image of backupId as a BackupFile; a file still held by a gateway (no chunks yet)
	 * comes with its gateway name and an empty chunk list. Null if there is no such image.
	 */
	public BackupFile getBackupFilesForId(int cloudId, String cloudName, String userName, Device device,
			String backupId) {
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		ObjectId id = new ObjectId(backupId);
		BackUpImage image = device == null ? BackUpImageDao.findInAnyDevice(mongoTemplate, id, BackUpImage.class)
				: getBkpFileByIdAndDevice(cloudId, id, device);
		return image == null ? null : toBackupFile(image);
	}

	public BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device) {
		return mongoTemplate.findById(backupId, BackUpImage.class, BackUpImageDao.collectionOf(mongoTemplate, device));
	}

	/** The UUID of the device whose collection holds backupId; null if none does. */
	public String getDeviceUUIDForId(int cloudId, String cloudName, String userName, String backupId) {
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		BackUpImage image = BackUpImageDao.findInAnyDevice(mongoTemplate, new ObjectId(backupId), BackUpImage.class);
		return image == null ? null : image.getDeviceUUID();
	}

	/** Another image of the device with the same content (md5) that has chunks; null if none. */
	public BackUpImage getParentBackupImageForMd5(int cloudId, String md5, Device device) {
		Query query = new Query(Criteria.where("md5Checksum").is(md5).and("chunkFiles.0").exists(true));
		return mongoTemplate.findOne(query, BackUpImage.class, BackUpImageDao.collectionOf(mongoTemplate, device));
	}

	public void saveImageToBackUp(int cloudId, BackUpImage image, Device device) {
		mongoTemplate.save(image, BackUpImageDao.collectionOf(mongoTemplate, device));
	}

	private Device getDevice(String deviceUUID) {
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID)), Device.class);
	}

	/** The path's files, newest first (see the class comment); modified no later than serverModifiedTime if given. */
	private List<BackUpImage> findImages(String devicePath, String fileName, boolean immediateLevel,
			boolean latestOnly, String serverModifiedTime, Device device) {
		Query query = new Query(Criteria.where("folder").is(false));
		if (StringUtils.isNotEmpty(fileName)) {
			query.addCriteria(Criteria.where("fileName").is(fileName).and("devicePath").is(devicePath));
		} else if (StringUtils.isNotEmpty(devicePath)) {
			Criteria inFolder = Criteria.where("devicePath").is(devicePath);
			query.addCriteria(immediateLevel ? inFolder : new Criteria().orOperator(inFolder, Criteria
					.where("devicePath").regex("^" + Pattern.quote(StringUtils.removeEnd(devicePath, "/")) + "/")));
		}
		if (StringUtils.isNotEmpty(serverModifiedTime) && StringUtils.isNumeric(serverModifiedTime)) {
			query.addCriteria(Criteria.where("lastServerModifiedTime").lte(Long.parseLong(serverModifiedTime)));
		}
		List<BackUpImage> images = new ArrayList<>();
		Set<String> paths = new HashSet<>();
		for (BackUpImage image : mongoTemplate.find(query.with(BackUpImageDao.NEWEST_FIRST), BackUpImage.class,
				BackUpImageDao.collectionOf(mongoTemplate, device))) {
			boolean newest = paths.add(image.getDevicePath() + "/" + image.getFileName());
			if ((newest || !latestOnly) && !REVISION_STATUS.DELETED.toString().equalsIgnoreCase(image.getStatus())) {
				images.add(image);
			}
		}
		return images;
	}

	public static BackupFile toBackupFile(BackUpImage image) {
		BackupFile backupFile = new BackupFile();
		BeanUtils.copyProperties(image, backupFile, "id", "chunkFiles");
		backupFile.setId(image.getId().toString());
		backupFile.setBackupId(image.getId());
		backupFile.setFilePath(image.getDevicePath());
		backupFile.setMd5(image.getMd5Checksum());
		backupFile.setUploadedTimestamp(image.getLastClientModifiedTime());
		addChunks(image.getChunkFiles(), backupFile);
		return backupFile;
	}

	private static void addChunks(List<com.zallavia.pcbd.domain.ChunkFile> chunkFiles, BackupFile backupFile) {
		if (chunkFiles != null) {
			for (com.zallavia.pcbd.domain.ChunkFile chunkFile : chunkFiles) {
				ChunkFile pgChunkFile = new ChunkFile();
				BeanUtils.copyProperties(chunkFile, pgChunkFile, "id");
				backupFile.getChunkFiles().add(pgChunkFile);
			}
		}
	}
}
