package com.pg.service.impl;

import com.pg.dao.BackupFileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.CloudUsersElement;
import com.pg.element.DeletedUsersElement;
import com.pg.element.NetworkThrottlingElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlackListUser;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.DailyUserBackupOverView;
import com.zallavia.pcbd.domain.DeletedBackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.OneDriveBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Database lookups and updates behind UtilService, through UtilDao (see there for where each
 * record lives). Several callers pass other values than the parameter names say; the comments
 * name what the callers pass.
 */
@Service("UtilServiceImpl")
public class UtilServiceImpl implements UtilService {

	private static Logger logger = LoggerFactory.getLogger(UtilServiceImpl.class);

	private static final String STORAGE_UTILIZED = "storageUtilized";
	private static final String LATEST_VERSION_STORAGE = "latestVersionStorageUtilized";
	private static final String PG_STORAGE = "pgStorageUtilized";
	private static final String CLOUD_STORAGE = "cloudStorageUtilized";
	private static final String SYNC_STORAGE = "syncStorageUtilized";
	private static final String STATUS = "status";
	private static final String COMPLETED = "COMPLETED";
	private static final String DELETED = "DELETED";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String CLOUD = "CLOUD";
	private static final int PAGE_SIZE = 1000;

	@Autowired
	private UtilDao utilDao;

	@Autowired
	private UserDao userDao;

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	// ---- clouds, users, devices, policies ----

	@Override
	public Cloud getCloud(int userId) {
		return utilDao.getCloud(userId);
	}

	@Override
	public List<CloudUsersElement> getAllClouds(int userId) {
		return utilDao.findAll(Cloud.class, CloudUsersElement.class);
	}

	/** License details of the (single) cloud. */
	@Override
	public List<CloudCustomisableDetails> getCloudLicenseDetails(String provlUserName) {
		Cloud cloud = utilDao.getCloud(1);
		return cloud == null || cloud.getCloudCustomisableDetails() == null ? new ArrayList<CloudCustomisableDetails>()
				: cloud.getCloudCustomisableDetails();
	}

	@Override
	public User getUserInfoByName(int userId, String userName) {
		return utilDao.getUserForName(userId, userName);
	}

	@Override
	public List<User> getAllUser(int userId) {
		return utilDao.getAllUsers(userId, null);
	}

	@Override
	public List<CloudUsersElement> getAllUsers(int userId) {
		return utilDao.findAll(User.class, CloudUsersElement.class);
	}

	@Override
	public List<DeletedUsersElement> getAllDeletedUsers(int userId) {
		return utilDao.getDeletedUsers(DeletedUsersElement.class);
	}

	@Override
	public List<User> getAllUsersForPolicy(int userId, String policyName) {
		return utilDao.getUsersForPolicy(policyName);
	}

	/** Stores the user's current cloud folder; the flag tells sync (true) from backup. */
	@Override
	public void updateUserStoragePath(int userId, String userName, String path, boolean b) {
		utilDao.updateUser(userName, b ? "cloudSyncStoragePath" : "cloudBkpStoragePath", path);
	}

	@Override
	public Device getDeviceForUUID(int userId, String node) {
		return utilDao.getDeviceForUUID(node);
	}

	@Override
	public String getUserNameFromDevice(int userId, String nodeUUID) {
		Device device = utilDao.getDeviceForUUID(nodeUUID);
		return device == null ? null : device.getUserName();
	}

	@Override
	public List<Device> getAllDevicesforUser(int userId, String userName) {
		return utilDao.getAllDevicesForUser(userId, userName);
	}

	@Override
	public List<String> getAllDeviceByUserName(int userId, String userName) {
		List<String> deviceUUIDs = new ArrayList<String>();
		for (Device device : utilDao.getAllDevicesForUser(userId, userName)) {
			deviceUUIDs.add(device.getDeviceUUID());
		}
		return deviceUUIDs;
	}

	/** Device UUIDs by user name. */
	@Override
	public Map<String, List<String>> getAllDeviceUUIDS(int userId) {
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, List<Device>> entry : getAllDeviceForUser(userId).entrySet()) {
			result.put(entry.getKey(), getAllDeviceByUserName(userId, entry.getKey()));
		}
		return result;
	}

	/** Devices by user name. */
	@Override
	public Map<String, List<Device>> getAllDeviceForUser(int userId) {
		Map<String, List<Device>> result = new LinkedHashMap<String, List<Device>>();
		for (Device device : utilDao.getAllDevices()) {
			result.computeIfAbsent(device.getUserName(), k -> new ArrayList<Device>()).add(device);
		}
		return result;
	}

	@Override
	public BackupPolicy getBackupPolicy(int activeUserId, String policyName) {
		return utilDao.getBackupPolicy(activeUserId, policyName);
	}

	@Override
	public SyncPolicy getSyncPolicy(int activeUserId, String string) {
		return utilDao.getSyncPolicy(string);
	}

	@Override
	public SyncPolicy getSyncpolicyByName(int userId, String syncPolicyName) {
		return utilDao.getSyncPolicy(syncPolicyName);
	}

	/** The OneDrive backup policies whose batches this gateway processes. */
	@Override
	public List<OneDriveBackupPolicy> getPolicyForBluKrypt(int userId) {
		return utilDao.getOneDrivePolicies();
	}

	/** The configured upload thread count (folderName: the cloud name). */
	@Override
	public long getThreadSize(int userId, String folderName) {
		return PCHelperConstant.getThreadLimit();
	}

	@Override
	public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int userId, String nodeType,
			String folderName, String localHostName) {
		return utilDao.getNetworkThrottling(nodeType, localHostName, NetworkThrottlingElement.class);
	}

	// ---- keys and tokens ----

	/** The current salt key of the product type that callers pass as node ("backup" or "sync"). */
	@Override
	public String getEncryptionKey(int userId, String node) {
		EncryptionKey key = utilDao.getLatestEncryptionKey(node);
		return key == null ? null : key.getSaltKey();
	}

	/** The stored access token of the ODB service account, "" when none is mapped. */
	@Override
	public String getAccessTokenForODBBackup(int i) {
		PciAuthorizationTokens tokens = utilDao.getPciAuthorizationTokens(i);
		return tokens == null ? "" : StringUtils.defaultString(tokens.getAccessToken());
	}

	/** The token element of the user whose id callers pass as pcitokenId; null if none. */
	@Override
	public PciAuthorizationTokenElement getPCITokenElement(int userId, ObjectId pcitokenId) {
		PciAuthorizationTokens tokens = utilDao.getPciAuthorizationTokensForUserId(pcitokenId);
		return tokens == null ? null : toTokenElement(tokens, false);
	}

	@Override
	public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int userId,
			String provisioningUserName) {
		PciAuthorizationTokens tokens = utilDao.getPciAuthorizationTokens(userId);
		return tokens == null ? null : toTokenElement(tokens, true);
	}

	@Override
	public List<PciAuthorizationTokenElement> getAllPCITokenElements(int userId) {
		List<PciAuthorizationTokenElement> elements = new ArrayList<PciAuthorizationTokenElement>();
		for (PciAuthorizationTokens tokens : utilDao.findAll(PciAuthorizationTokens.class, PciAuthorizationTokens.class)) {
			elements.add(toTokenElement(tokens, false));
		}
		return elements;
	}

	/** Stores refreshed tokens of the user whose name callers pass as userId. */
	@Override
	public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement, String userId) {
		String userName = StringUtils.isEmpty(userId) ? pciAuthorizationTokenElement.getUserName() : userId;
		if (StringUtils.isNotEmpty(userName)) {
			utilDao.updatePciAuthorizationTokens(userName, pciAuthorizationTokenElement.getAccessToken(),
					pciAuthorizationTokenElement.getRefreshToken());
		}
	}

	@Override
	public void updateServiceAcctPciAuthorizationToken(PciAuthorizationTokenElement pcitoken) {
		utilDao.updatePciAuthorizationTokens(null, pcitoken.getAccessToken(), pcitoken.getRefreshToken());
	}

	@Override
	public List<String> getUnMappedUsersForOneDrive(int userId) {
		return getUnMappedUsers(userId, false);
	}

	@Override
	public List<String> getUnMappedSyncUsersForOneDrive(int activeUserId) {
		return getUnMappedUsers(activeUserId, true);
	}

	/** Users (with a sync policy, for sync) that have no OneDrive token record of their own. */
	private List<String> getUnMappedUsers(int cloudId, boolean sync) {
		List<String> userNames = new ArrayList<String>();
		for (User user : utilDao.getAllUsers(cloudId, null)) {
			if ((!sync || StringUtils.isNotEmpty(user.getSyncPolicyName()))
					&& utilDao.getPciAuthorizationTokensForUserName(cloudId, user.getUserName()) == null) {
				userNames.add(user.getUserName());
			}
		}
		return userNames;
	}

	private PciAuthorizationTokenElement toTokenElement(PciAuthorizationTokens tokens, boolean serviceAcct) {
		PciAuthorizationTokenElement element = new PciAuthorizationTokenElement();
		element.setAccessToken(tokens.getAccessToken());
		element.setAuthenticationToken(tokens.getAuthenticationToken());
		element.setClientId(tokens.getClientId());
		element.setClientSecret(tokens.getClientSecret());
		element.setEmailId(tokens.getEmailId());
		element.setRedirectUri(tokens.getRedirectUri());
		element.setRefreshToken(tokens.getRefreshToken());
		if (tokens.getCloudStorageType() != null) {
			element.setCloudStorageType(tokens.getCloudStorageType().getName());
		}
		element.setAccountId(tokens.getAccountId());
		element.setSharePointUrl(tokens.getSharePointUrl());
		element.setCloudName(tokens.getCloudName());
		element.setServiceAcct(serviceAcct);
		if (tokens.getUserId() != null) {
			User user = utilDao.getUserInfo(1, "", tokens.getUserId().toString());
			if (user != null) {
				element.setUserName(user.getUserName());
			}
		}
		return element;
	}

	// ---- blacklist ----

	@Override
	public void saveBlackListUser(int userId, BlackListUser backlistedUser) {
		utilDao.save(backlistedUser);
	}

	@Override
	public List<BlackListUser> getAllBlackListUsers(int userId) {
		return utilDao.findAll(BlackListUser.class, BlackListUser.class);
	}

	@Override
	public List<String> getAllBlackListUserNames(int userId) {
		return utilDao.getAllBlackListUserNames();
	}

	@Override
	public BlackListUser getBlackListUserbyNameAndLocalHost(int userId, String userName, String localHost) {
		return utilDao.getBlackListUser(userName, localHost);
	}

	@Override
	public void deleteBlackListUser(int userId, String userName, String localHost) {
		utilDao.deleteBlackListUser(userName, localHost);
	}

	// ---- quotas (MB) and storage counters (KB) ----

	/** True if a file of storageLimitPercentage MB (callers pass the file size) passes the user's backup quota. */
	@Override
	public boolean isUserStorageLimitReached(int userId, double storageLimitPercentage, String userName,
			String localHost) {
		User user = utilDao.getUserForName(userId, userName);
		return user != null && isLimitReached(utilDao.getSizeAllowed(BackupPolicy.class, user.getPolicyName()),
				user.getUserName(), STORAGE_UTILIZED, storageLimitPercentage);
	}

	/** The same check against the user's OneDrive backup policy. */
	@Override
	public boolean isUserO365StorageLimitReached(int userId, double storageLimitPercentage, String userName,
			String localHost) {
		OneDriveBackupPolicy policy = userDao.getOneDrivePolicyForUserName(userId, userName);
		return policy != null && isLimitReached(policy.getUserSizeAllowed(), userName, STORAGE_UTILIZED,
				storageLimitPercentage);
	}

	/** The same check against the user's sync quota (storageLimit: the file size in MB). */
	@Override
	public boolean isSyncUserStorageLimitReached(int userId, double storageLimit, String userName, String localHost) {
		return isLimitReached(userSyncStorageLimit(userId, userName), userName, SYNC_STORAGE, storageLimit);
	}

	private boolean isLimitReached(double limitInMb, String userName, String counter, double fileSizeInMb) {
		boolean reached = limitInMb > 0 && utilDao.getUserStorage(userName, counter) / 1024d + fileSizeInMb > limitInMb;
		logger.debug(userName + " quota " + limitInMb + " MB, " + counter + " reached: " + reached);
		return reached;
	}

	/** The backup quota (MB) of the device's user; callers pass the cloud name as userName. */
	@Override
	public double userStorageLimit(int userId, String userName, Device device) {
		User user = device == null ? null : utilDao.getUserForName(userId, device.getUserName());
		return user == null ? 0 : utilDao.getSizeAllowed(BackupPolicy.class, user.getPolicyName());
	}

	@Override
	public double userSyncStorageLimit(int userId, String userName) {
		User user = utilDao.getUserForName(userId, userName);
		return user == null ? 0 : utilDao.getSizeAllowed(SyncPolicy.class, user.getSyncPolicyName());
	}

	/**
	 * Adds a new backup to the counters of the device (callers pass its UUID as userName) and its
	 * user: usedFormated KB stored, quota = the latest version's delta, remaining = KB held on this
	 * gateway (either may be null).
	 */
	@Override
	public void updateStorageUtilized(int userId, String userName, long usedFormated, Long quota, Long remaining) {
		String owner = getUserNameFromDevice(userId, userName);
		utilDao.addStorage(owner, userName, STORAGE_UTILIZED, usedFormated);
		if (quota != null) {
			utilDao.addStorage(owner, userName, LATEST_VERSION_STORAGE, quota);
		}
		if (remaining != null) {
			utilDao.addStorage(owner, userName, PG_STORAGE, remaining);
		}
	}

	/** Releases the KB of backups that are gone from this gateway (node: the device UUID). */
	@Override
	public void updateBkpOverviewForDeletedFiles(int userId, String node, Long totalBkpFiles) {
		if (totalBkpFiles != null) {
			String owner = getUserNameFromDevice(userId, node);
			utilDao.addStorage(owner, node, STORAGE_UTILIZED, -totalBkpFiles);
			utilDao.addStorage(owner, node, PG_STORAGE, -totalBkpFiles);
		}
	}

	/** Adds to the sync overview; callers pass the file's KB as totalFiles. */
	@Override
	public void saveSyncOverview(int userId, long totalFiles, long size, long skippedFiles, long failedFiles) {
		utilDao.incSyncOverview(false, "cloud", new Update().inc(STORAGE_UTILIZED, totalFiles + size)
				.inc("skippedFiles", skippedFiles).inc("failedFiles", failedFiles));
	}

	@Override
	public void updateSyncOverview(double size) {
		utilDao.incSyncOverview(false, "cloud", new Update().inc(STORAGE_UTILIZED, size));
	}

	@Override
	public void updateUserSyncOverview(String userName, double size) {
		utilDao.addStorage(userName, null, SYNC_STORAGE, (long) size);
	}

	@Override
	public void updateDailySyncOverView(int activeUserId, long totalMatchedContent, double totalUnMatchedContent) {
		utilDao.incSyncOverview(true, new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				new Update().inc("totalMatchedContent", totalMatchedContent).inc("totalUnMatchedContent", totalUnMatchedContent));
	}

	@Override
	public void saveDailyUserBackupOverView(int userId, DailyUserBackupOverView syncOverview) {
		utilDao.save(syncOverview);
	}

	// ---- backup images ----

	/** Returns the image with the id that callers pass as userName. */
	@Override
	public BackUpImage getBackupImageFile(int userId, String userName, Device localHost) {
		return StringUtils.isEmpty(userName) ? null : utilDao.getBackUpImage(localHost, UtilDao.toId(userName));
	}

	/** Deletes the image with the id that callers pass as userName. */
	@Override
	public void deleteBackupFile(int userId, String userName, Device device) {
		if (StringUtils.isNotEmpty(userName)) {
			utilDao.removeBackUpImage(device, UtilDao.toId(userName));
		}
	}

	/** Callers pass (cloudName, userName, backupId, dedupBackupId): drops the image and its queue entry. */
	@Override
	public void deleteBackupFiles(int userId, String fileId, String folderName, String systemName, String fileName,
			Device device) {
		utilDao.removeBackUpImage(device, UtilDao.toId(systemName));
		utilDao.removeFileInfo(Arrays.asList(systemName));
	}

	/** Callers pass (backupId, gatewayName). */
	@Override
	public void updateGatewayInBackupImage(String userName, String nodeUUID) {
		utilDao.updateBackUpImage(UtilDao.toId(userName), "gatewayName", nodeUUID);
	}

	/** Stamps the user's name on the device's images. */
	@Override
	public void updateBackupImageTable(String userName, String policyName, Device device) {
		utilDao.setImagesUserName(device, userName);
	}

	/**
	 * After all chunks reached the cloud: writes the chunk list on the image (storage place CLOUD),
	 * whether its chunks are gzipped, and moves the KB from the gateway (backupSize) to the cloud (uploadedFilesCount). Callers pass
	 * (cloudName, userName, gatewayName) as (userName, serverName, winPath).
	 */
	@Override
	public void saveChunksAndUpdateStorageForBackup(Cloud cloud, BackupFile backupFile, String userName,
			String serverName, String winPath, boolean icbCheck, Device device, long uploadedFilesCount, long backupSize,
			FileInfo bkpFileInfo) {
		utilDao.saveImageChunks(device, backupFile.getBackupId(), toImageChunks(backupFile.getChunkFiles()), CLOUD);
		utilDao.updateBackUpImage(backupFile.getBackupId(), "compressed", backupFile.isCompressed());
		String owner = device.getUserName();
		utilDao.addStorage(owner, device.getDeviceUUID(), CLOUD_STORAGE, uploadedFilesCount);
		utilDao.addStorage(owner, device.getDeviceUUID(), PG_STORAGE, -backupSize);
	}

	@Override
	public void saveBackupFileInfoInMainDB(int userId, BackupFile backupFile, String userName, String folderName,
			String systemName, boolean encrypted, Device device) {
		utilDao.saveImageChunks(device, backupFile.getBackupId(), toImageChunks(backupFile.getChunkFiles()), CLOUD);
	}

	/** The chunks of the newest stored version of folderName/fileName on the device; empty if none. */
	@Override
	public List<ChunkFile> getBackupFileIfExists(String userId, String folderName, String systemName, String fileName,
			Device device) {
		List<BackUpImage> images = utilDao.getBackUpImages(device, Criteria.where("devicePath").is(folderName)
				.and("fileName").is(fileName).and("chunkFiles.0").exists(true), 0, 1, "lastServerModifiedTime");
		return images.isEmpty() ? new ArrayList<ChunkFile>() : BackupFileDao.toBackupFile(images.get(0)).getChunkFiles();
	}

	@Override
	public long getCountOfTable(int userId, String userName, String systemName) {
		return utilDao.countBackUpImages(utilDao.getDeviceForUUID(systemName), Criteria.where(DEVICE_UUID).is(systemName));
	}

	/** One page of the device's (systemName) backup files, starting at start. */
	@Override
	public List<BackupFile> getBackupFiles(int userId, String userName, String systemName, int start) {
		List<BackupFile> files = new ArrayList<BackupFile>();
		for (BackUpImage image : utilDao.getBackUpImages(utilDao.getDeviceForUUID(systemName),
				Criteria.where(DEVICE_UUID).is(systemName), start, PAGE_SIZE, "_id")) {
			files.add(BackupFileDao.toBackupFile(image));
		}
		return files;
	}

	/** The ids among existingIds whose image is gone or deleted. */
	@Override
	public List<String> getDeletedBackupIds(int userId, String userName, String systemName, List<String> existingIds) {
		List<ObjectId> ids = new ArrayList<ObjectId>();
		for (String id : existingIds) {
			if (ObjectId.isValid(id)) {
				ids.add(new ObjectId(id));
			}
		}
		Set<String> present = new HashSet<String>();
		for (BackUpImage image : utilDao.getBackUpImages(utilDao.getDeviceForUUID(systemName),
				Criteria.where("id").in(ids).and(STATUS).ne(DELETED), 0, 0, "_id")) {
			present.add(image.getId().toString());
		}
		List<String> deleted = new ArrayList<String>(existingIds);
		deleted.removeAll(present);
		return deleted;
	}

	/** The newest version of the file at sourcePath on the device (node); null if none. */
	@Override
	public BackupFile getBackupLatestFile(int userId, String node, String sourcePath) {
		int cut = sourcePath.lastIndexOf('/');
		Criteria criteria = Criteria.where("fileName").is(sourcePath.substring(cut + 1)).and(STATUS).ne(DELETED);
		if (cut > 0) {
			criteria.and("devicePath").is(sourcePath.substring(0, cut));
		}
		List<BackUpImage> images = utilDao.getBackUpImages(utilDao.getDeviceForUUID(node), criteria, 0, 1,
				"lastServerModifiedTime");
		return images.isEmpty() ? null : BackupFileDao.toBackupFile(images.get(0));
	}

	@Override
	public int getchunkFileCountForGivenPath(int userId, String userName, String deviceUUID, String sourcePath) {
		BackupFile file = getBackupLatestFile(userId, deviceUUID, sourcePath);
		return file == null ? 0 : file.getChunkFiles().size();
	}

	@Override
	public String getBackupIDForMd5(int userId, String deviceUUID, String md5) {
		List<BackUpImage> images = utilDao.getBackUpImages(utilDao.getDeviceForUUID(deviceUUID),
				Criteria.where("md5Checksum").is(md5), 0, 1, "_id");
		return images.isEmpty() ? null : images.get(0).getId().toString();
	}

	@Override
	public boolean checkBackupFileExistForUserByName(String user) {
		for (Device device : utilDao.getAllDevicesForUser(1, user)) {
			if (utilDao.countBackUpImages(device, Criteria.where(DEVICE_UUID).is(device.getDeviceUUID())) > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isFileUploadedToday(String nodeUUID) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return utilDao.countBackUpImages(utilDao.getDeviceForUUID(nodeUUID), Criteria.where(DEVICE_UUID).is(nodeUUID)
				.and("lastServerModifiedTime").gte(today.getTimeInMillis())) > 0;
	}

	private List<com.zallavia.pcbd.domain.ChunkFile> toImageChunks(List<ChunkFile> chunkFiles) {
		List<com.zallavia.pcbd.domain.ChunkFile> imageChunks = new ArrayList<com.zallavia.pcbd.domain.ChunkFile>();
		for (ChunkFile chunkFile : chunkFiles) {
			com.zallavia.pcbd.domain.ChunkFile imageChunk = new com.zallavia.pcbd.domain.ChunkFile();
			BeanUtils.copyProperties(chunkFile, imageChunk);
			imageChunks.add(imageChunk);
		}
		return imageChunks;
	}

	// ---- search index, audit, trash, chunks ----

	/** Callers pass the cloud name as userName. */
	@Override
	public void addFileToTable(SearchIndex searchIndex, String userName) {
		utilDao.save(searchIndex);
	}

	@Override
	public void saveAudit(int userId, AuditHistory auditHistory) {
		utilDao.save(auditHistory);
	}

	@Override
	public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int userId) {
		return utilDao.findAll(DeletedBackUpImage.class, DeletedBackUpImage.class);
	}

	@Override
	public void deleteAllDeletedBackupFiles(int deletionStartIntervalDays) {
		utilDao.deleteDeletedBackUpImagesBefore(new Date(System.currentTimeMillis() - deletionStartIntervalDays * 86400000L));
	}

	@Override
	public void deleteUnReferencedChunks(int userId) {
		utilDao.deleteUnReferencedChunks();
	}

	// ---- gateway queue (FileInfo) ----

	/** The queued file with the backup id that callers pass as systemName. */
	@Override
	public FileInfo getFileInfoFromMongo(int userId, String folderName, String systemName) {
		return utilDao.getFileInfo(systemName);
	}

	/** The queued file with the backup id that callers pass as nodeUUID, wherever it was queued. */
	@Override
	public FileInfo getPgFileFromMongo(int userId, String fileUUID, String nodeUUID, boolean encryption) {
		return utilDao.getFileInfo(nodeUUID);
	}

	/** The queued file with the id given last. */
	@Override
	public FileInfo getFileInfo(String userId, String folderName, String systemName, String sourcePath) {
		return utilDao.getFileInfo(sourcePath);
	}

	@Override
	public boolean saveFileInfoInMongo(FileInfo file) {
		return saveFileInfo(file, false, null);
	}

	/** Queues the file again: in the sync queue when b is true, else in the backup queue. */
	@Override
	public boolean saveFileInfo(FileInfo currentFileInfo, boolean b, String nodeUUID) {
		try {
			utilDao.saveFileInfo(currentFileInfo, b);
			return true;
		} catch (RuntimeException e) {
			logger.error("Unable to save file info " + currentFileInfo.getId() + " : " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		return saveFileInfo(fileInfo, false, null);
	}

	@Override
	public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud) {
		return saveFileInfo(fileInfo, true, null);
	}

	/** Removes the uploaded file (backup or sync, plain or deduplicated id) from the queue. */
	@Override
	public void removeBackupFromTempDb(Cloud cloud, ObjectId fileId, boolean bkpFolderStatus) {
		utilDao.removeFileInfo(Arrays.asList(fileId.toString(), "DEDUPED-FILE-" + fileId));
	}

	@Override
	public List<FailedFileInfo> getFailedFiles(int userId, String string) {
		return utilDao.getFailedFiles(false, string);
	}

	@Override
	public void deleteFailedFile(int userId, String failedFileId) {
		utilDao.removeFailedFile(false, failedFileId);
	}

	@Override
	public void saveFailedFile(int userId, FileInfo fileInfo) {
		utilDao.saveFailedFile(false, fileInfo);
	}

	@Override
	public List<FailedFileInfo> getSyncFailedFiles(int activeUserId, String nodeUUID) {
		return utilDao.getFailedFiles(true, nodeUUID);
	}

	@Override
	public void deleteSyncFailedFile(int activeUserId, String fileId) {
		utilDao.removeFailedFile(true, fileId);
	}

	@Override
	public void saveSyncFailedFile(int activeUserId, FileInfo fileInfo) {
		utilDao.saveFailedFile(true, fileInfo);
	}

	// ---- sync files and revisions ----

	/** Stores the uploaded sync file under its revision id; callers pass (cloudName, userName). */
	@Override
	public void saveSyncFileInfo(int userId, String userName, String deviceUUID, BackupFile backupFile) {
		if (StringUtils.isEmpty(backupFile.getId()) && backupFile.getBackupId() != null) {
			backupFile.setId(backupFile.getBackupId().toString());
		}
		utilDao.saveSyncFile(backupFile, deviceUUID);
	}

	/** The sync file with the id that callers pass as fileName. */
	@Override
	public BackupFile getSyncFile(int userId, String userName, String deviceUUID, String fileName) {
		return StringUtils.isEmpty(fileName) ? null : utilDao.getSyncFile(fileName);
	}

	/** The chunks of the sync file with the id callers pass as userName; empty if none. */
	@Override
	public List<ChunkFile> getSyncFileIfExists(String userName) {
		BackupFile file = getSyncFile(1, null, null, userName);
		return file == null ? new ArrayList<ChunkFile>() : file.getChunkFiles();
	}

	/** The newest sync file at sourcePath from the device localHost. */
	@Override
	public BackupFile getSyncFile(int userId, String userName, String localHost, String sourcePath, String createdOn) {
		int cut = sourcePath.lastIndexOf('/');
		return utilDao.getLatestSyncFile(cut < 0 ? "" : sourcePath.substring(0, cut), sourcePath.substring(cut + 1),
				localHost);
	}

	@Override
	public void deleteSyncFile(int userId, String userName, String localHost, String sourcePath, String id) {
		utilDao.removeSyncFile(id);
	}

	/** Releases the chunk references of the sync file id. */
	@Override
	public void dereferanceSyncTable(int userId, String userName, String localHost, String sourcePath, String id) {
		BackupFile file = getSyncFile(userId, userName, localHost, id);
		if (file != null) {
			List<String> md5s = new ArrayList<String>();
			for (ChunkFile chunk : file.getChunkFiles()) {
				md5s.add(chunk.getMd5());
			}
			utilDao.releaseChunks(md5s, "SYNC");
		}
	}

	/** Callers pass (revisionId, consolidatedImageId): drops the revision and an image left without one. */
	@Override
	public void deleteRevision(int userId, String userName, String nodeuuid) {
		utilDao.removeRevision(UtilDao.toId(userName), UtilDao.toId(nodeuuid));
	}

	@Override
	public void deleteRevision(int userId, FileRevision fileRevision) {
		utilDao.remove(fileRevision.getId(), FileRevision.class);
	}

	@Override
	public void deleteSharedFileImage(String userName, String string, String id) {
		utilDao.removeConsolidatedImage(new ObjectId(id));
	}

	@Override
	public List<FileRevision> getAllFilesTobeDeleted(int userId, long uploadedDate) {
		return utilDao.getFileRevisionsBefore(uploadedDate, null);
	}

	@Override
	public List<FileRevision> getAllSyncFilesToBeDeletedByUserName(int userId, long uploadedDate, String userName) {
		return utilDao.getFileRevisionsBefore(uploadedDate, userName);
	}

	// ---- backup batches, overviews, log ----

	@Override
	public BackupBatch getBackupBatchById(int userId, String bathcId) {
		return utilDao.getBackupBatch(bathcId);
	}

	@Override
	public void saveBackupBatch(int userId, BackupBatch backupBatch) {
		utilDao.saveBackupBatch(backupBatch);
	}

	/** Callers pass (batch id, status, error code): closes the batch with that status; code 0 clears the code. */
	@Override
	public void updateBackupBatch(int activeUserId, ObjectId batchFileId, String batchId, int successCount) {
		Update update = Update.update(STATUS, batchId).set("batchEndTimestamp", System.currentTimeMillis());
		if (successCount == 0) {
			update.unset("errorCode");
		} else {
			update.set("errorCode", String.valueOf(successCount));
		}
		utilDao.updateBackupBatch(batchFileId, update);
	}

	/** Adds previousCount processed files and backedUpSize bytes to the batch progress. */
	@Override
	public void updateBackupBatch(int activeUserId, String batchFileId, int previousCount, Long backedUpSize) {
		addToBatch(batchFileId, previousCount, backedUpSize == null ? 0 : backedUpSize);
	}

	/**
	 * After an agent's upload request: callers pass (batchId, files uploaded, bytes, deviceUUID,
	 * batch size to upload in KB), added to the batch and to the device's running counters.
	 */
	@Override
	public void updateBackBatchAndOverview(int userId, String node, int batchId, long successCount, String policyName,
			long backupSize) {
		addToBatch(node, batchId, successCount);
		if (utilDao.getDeviceBackupOverView(policyName) == null) {
			saveDeviceBackupOverView(userId, utilDao.getDeviceForUUID(policyName));
		}
		updateUplodedFilesInBackupOverView(userId, policyName, batchId, successCount, backupSize);
	}

	/** Progress is kept as "uploaded/total" files and uploaded bytes. */
	private void addToBatch(String batchId, long files, long bytes) {
		BackupBatch batch = utilDao.getBackupBatch(batchId);
		if (batch == null) {
			logger.debug("No backup batch " + batchId);
			return;
		}
		String total = StringUtils.defaultString(batch.getTotalNoOfFiles(), "0");
		String[] parts = StringUtils.defaultIfEmpty(batch.getUploadedFiles(), "0/" + total).split("/");
		long uploaded = NumberUtils.toLong(parts[0]) + files;
		long size = NumberUtils.toLong(batch.getUploadedSize()) + bytes;
		utilDao.updateBackupBatch(batch.getId(), Update.update("uploadedFiles", uploaded + "/" + (parts.length > 1 ? parts[1] : total))
				.set("uploadedSize", String.valueOf(size)));
	}

	/** Marks the device's running batches as interrupted. */
	@Override
	public void updateInterruptedBackBatch(int userId, String agentUUID) {
		utilDao.updateBatchesOfDevice(agentUUID, "STARTED",
				Update.update(STATUS, "INTERRUPTED").set("batchEndTimestamp", System.currentTimeMillis()));
	}

	/** Callers pass (userName, deviceUUID): the end time of the device's first completed batch. */
	@Override
	public Long getFirstBackupEndDate(int userId, String nodeUUID, String policyName) {
		BackupBatch batch = utilDao.getBatchOfDevice(policyName, COMPLETED, Sort.Direction.ASC);
		return batch == null ? null : batch.getBatchEndTimestamp();
	}

	/** True when the device's last batch has ended (or it has none). */
	@Override
	public boolean isBackupRestoreCompletedOrFailed(int userId, String node) {
		BackupBatch batch = utilDao.getBatchOfDevice(node, null, Sort.Direction.DESC);
		return batch == null || !Arrays.asList("STARTED", "PAUSED").contains(batch.getStatus());
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int userId, String deviceUID) {
		return utilDao.getDeviceBackupOverView(deviceUID);
	}

	@Override
	public boolean isDeviceFullBackup(int userId, String systemName) {
		DeviceBackupOverView overView = utilDao.getDeviceBackupOverView(systemName);
		return overView == null || StringUtils.isEmpty(overView.getFirstBkpEndTime());
	}

	/** Creates the device's overview, when it has none. */
	@Override
	public void saveDeviceBackupOverView(int userId, Device node) {
		if (node != null) {
			User user = utilDao.getUserForName(userId, node.getUserName());
			utilDao.createDeviceBackupOverView(node, user == null ? null : user.getEmailId());
		}
	}

	@Override
	public void updateDeviceBackupOverView(int userId, DeviceBackupOverView bkpOverview) {
		utilDao.save(bkpOverview);
	}

	@Override
	public void updateDeviceBackupOverView(int userId, String node, int batchId, DeviceBackupOverView bkpOverview) {
		utilDao.save(bkpOverview);
	}

	/**
	 * Adds batchId files (callers pass the count there) and successCount bytes to the running
	 * counters; backupSize is the batch's size to upload (KB).
	 */
	@Override
	public void updateUplodedFilesInBackupOverView(int userId, String nodeUUID, int batchId, long successCount,
			long backupSize) {
		Update update = new Update().inc("currentlyRunningBkpNoOfFiles", batchId).inc("currentlyRunningBkpTotalSizeOfFiles",
				successCount / 1024);
		if (backupSize > 0) {
			update.set("totalSizeToUpload", backupSize);
		}
		utilDao.updateDeviceBackupOverView(nodeUUID, update);
	}

	/** Callers pass the cloud name as deviceUUID. */
	@Override
	public void updateBackupLog(int userId, String deviceUUID, BackupLog backupLog) {
		utilDao.updateBackupLog(backupLog);
	}

	// ---- OneDrive server queue (bkpOdServerIP / uri: the OneDrive policy name) ----

	@Override
	public List<BackupBatch> getBatchList(String bkpOdServerIP) {
		return utilDao.getOdBatches(bkpOdServerIP);
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId batchFileId, String bkpOdServerIP) {
		utilDao.deleteOdBatch(batchFileId);
	}

	/** Marks the batch paused in the queue; its items stay. */
	@Override
	public void updateBatchStatusInOdServer(ObjectId batchFileId, String bkpOdServerIP) {
		utilDao.pauseOdBatch(batchFileId);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchIDs) {
		return utilDao.getDriveFileInfos(batchIDs);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoList() {
		return utilDao.getDriveFileInfos(null);
	}

	/** Callers pass the event type (START_BACKUP) as provisioningUserName. */
	@Override
	public void deleteEventHubForDeviceUUID(int activeUserId, String nodeUUID, String provisioningUserName) {
		utilDao.deleteEvents(nodeUUID, provisioningUserName);
	}

	@Override
	public void updatePrevDeviceDeltaToken(int activeUserId, String nodeuuid) {
		utilDao.rollbackDeltaToken(nodeuuid);
	}
}
