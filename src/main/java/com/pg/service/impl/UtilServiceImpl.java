/*
 * Each UtilService call is turned into one or a few UtilDao calls, and UserDao is used only for
 * the OneDrive policy quota check. Many methods drop their cloudId; some pass it on, and a few fix
 * the cloud id at 1. Storage counters are KB values changed by signed additions through
 * addStorage, while quota limits are MB, so the two are converted when compared. Backup images are
 * queried with Criteria plus offset, limit and sort field. Batch progress is kept as an
 * "uploaded/total" string that is read, added to and written back.
 */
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
 * record lives).
 */
@Service("UtilServiceImpl")
public class UtilServiceImpl implements UtilService {

	private static Logger logger = LoggerFactory.getLogger(UtilServiceImpl.class);

	/**
	 * Counter field names given to addStorage and getUserStorage, and used in the overview
	 * updates.
	 */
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
	/**
	 * Page length used by getBackupFiles.
	 */
	private static final int PAGE_SIZE = 1000;

	@Autowired
	private UtilDao utilDao;

	/**
	 * Used only to read the user's OneDrive policy in isUserO365StorageLimitReached.
	 */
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
	public Cloud getCloud(int cloudId) {
		return utilDao.getCloud(cloudId);
	}

	@Override
	public List<CloudUsersElement> getAllClouds(int cloudId) {
		// Cloud records are read and mapped into CloudUsersElement.
		return utilDao.findAll(Cloud.class, CloudUsersElement.class);
	}

	/** License details of the (single) cloud. */
	@Override
	public List<CloudCustomisableDetails> getCloudLicenseDetails(String provlUserName) {
		// Always reads cloud 1; provlUserName is not used in the lookup.
		Cloud cloud = utilDao.getCloud(1);
		// Never returns null: a missing cloud or details list gives an empty list.
		return cloud == null || cloud.getCloudCustomisableDetails() == null ? new ArrayList<CloudCustomisableDetails>()
				: cloud.getCloudCustomisableDetails();
	}

	@Override
	public User getUserInfoByName(int cloudId, String userName) {
		return utilDao.getUserForName(cloudId, userName);
	}

	@Override
	public List<User> getAllUser(int cloudId) {
		return utilDao.getAllUsers(cloudId, null);
	}

	@Override
	public List<CloudUsersElement> getAllUsers(int cloudId) {
		// Reads User records, mapped into CloudUsersElement.
		return utilDao.findAll(User.class, CloudUsersElement.class);
	}

	@Override
	public List<DeletedUsersElement> getAllDeletedUsers(int cloudId) {
		return utilDao.getDeletedUsers(DeletedUsersElement.class);
	}

	@Override
	public List<User> getAllUsersForPolicy(int cloudId, String policyName) {
		return utilDao.getUsersForPolicy(policyName);
	}

	/** Stores the user's current cloud folder; the flag tells sync (true) from backup. */
	@Override
	public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync) {
		// Chooses which user field receives the path: cloudSyncStoragePath or cloudBkpStoragePath.
		utilDao.updateUser(userName, isSync ? "cloudSyncStoragePath" : "cloudBkpStoragePath", path);
	}

	@Override
	public Device getDeviceForUUID(int cloudId, String node) {
		// node is the device UUID.
		return utilDao.getDeviceForUUID(node);
	}

	@Override
	public String getUserNameFromDevice(int cloudId, String nodeUUID) {
		Device device = utilDao.getDeviceForUUID(nodeUUID);
		// Null when no device has that UUID.
		return device == null ? null : device.getUserName();
	}

	@Override
	public List<Device> getAllDevicesforUser(int cloudId, String userName) {
		return utilDao.getAllDevicesForUser(cloudId, userName);
	}

	@Override
	public List<String> getAllDeviceByUserName(int cloudId, String userName) {
		List<String> deviceUUIDs = new ArrayList<String>();
		// Keeps the order UtilDao returns the devices in.
		for (Device device : utilDao.getAllDevicesForUser(cloudId, userName)) {
			deviceUUIDs.add(device.getDeviceUUID());
		}
		return deviceUUIDs;
	}

	/** Device UUIDs by user name. */
	@Override
	public Map<String, List<String>> getAllDeviceUUIDS(int cloudId) {
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		// One query loads every device, then each user is queried again for their UUIDs, so users
		// with no devices never appear. Keys keep the order in which users were first seen.
		for (Map.Entry<String, List<Device>> entry : getAllDeviceForUser(cloudId).entrySet()) {
			result.put(entry.getKey(), getAllDeviceByUserName(cloudId, entry.getKey()));
		}
		return result;
	}

	/** Devices by user name. */
	@Override
	public Map<String, List<Device>> getAllDeviceForUser(int cloudId) {
		Map<String, List<Device>> result = new LinkedHashMap<String, List<Device>>();
		for (Device device : utilDao.getAllDevices()) {
			// Devices are grouped in the order returned; a device with a null user name is grouped
			// under the null key, which LinkedHashMap allows.
			result.computeIfAbsent(device.getUserName(), k -> new ArrayList<Device>()).add(device);
		}
		return result;
	}

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String policyName) {
		return utilDao.getBackupPolicy(cloudId, policyName);
	}

	@Override
	public SyncPolicy getSyncPolicy(int cloudId, String policyName) {
		// Same lookup as getSyncpolicyByName.
		return utilDao.getSyncPolicy(policyName);
	}

	@Override
	public SyncPolicy getSyncpolicyByName(int cloudId, String syncPolicyName) {
		return utilDao.getSyncPolicy(syncPolicyName);
	}

	/** The OneDrive backup policies whose batches this gateway processes. */
	@Override
	public List<OneDriveBackupPolicy> getPolicyForBluKrypt(int cloudId) {
		return utilDao.getOneDrivePolicies();
	}

	/** The configured upload thread count. */
	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		// Both arguments are ignored; the value comes from PCHelperConstant.
		return PCHelperConstant.getThreadLimit();
	}

	@Override
	public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int cloudId, String nodeType,
			String folderName, String localHostName) {
		// Only nodeType and localHostName filter the results.
		return utilDao.getNetworkThrottling(nodeType, localHostName, NetworkThrottlingElement.class);
	}

	// ---- keys and tokens ----

	/** The current salt key of the product type ("backup" or "sync"). */
	@Override
	public String getEncryptionKey(int cloudId, String productType) {
		EncryptionKey key = utilDao.getLatestEncryptionKey(productType);
		// Null when no key exists for that product type.
		return key == null ? null : key.getSaltKey();
	}

	/** The stored access token of the ODB service account, "" when none is mapped. */
	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		PciAuthorizationTokens tokens = utilDao.getPciAuthorizationTokens(cloudId);
		// Both a missing record and a null token come back as "".
		return tokens == null ? "" : StringUtils.defaultString(tokens.getAccessToken());
	}

	/** The token element of the user with that id; null if none. */
	@Override
	public PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId userId) {
		PciAuthorizationTokens tokens = utilDao.getPciAuthorizationTokensForUserId(userId);
		// Marked as not being the service account.
		return tokens == null ? null : toTokenElement(tokens, false);
	}

	@Override
	public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int cloudId,
			String provisioningUserName) {
		// The same record getAccessTokenForODBBackup reads, here marked as the service account;
		// provisioningUserName plays no part.
		PciAuthorizationTokens tokens = utilDao.getPciAuthorizationTokens(cloudId);
		return tokens == null ? null : toTokenElement(tokens, true);
	}

	@Override
	public List<PciAuthorizationTokenElement> getAllPCITokenElements(int cloudId) {
		List<PciAuthorizationTokenElement> elements = new ArrayList<PciAuthorizationTokenElement>();
		// Every stored token record is converted, and each is marked as not being the service
		// account.
		for (PciAuthorizationTokens tokens : utilDao.findAll(PciAuthorizationTokens.class, PciAuthorizationTokens.class)) {
			elements.add(toTokenElement(tokens, false));
		}
		return elements;
	}

	/** Stores refreshed tokens of the user userName, or else of the element's user. */
	@Override
	public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement, String userName) {
		// A non-empty userName wins. Example: userName "" with element user "ann" stores ann's
		// tokens; if both are empty, nothing is stored.
		String tokenOwner = StringUtils.isEmpty(userName) ? pciAuthorizationTokenElement.getUserName() : userName;
		if (StringUtils.isNotEmpty(tokenOwner)) {
			utilDao.updatePciAuthorizationTokens(tokenOwner, pciAuthorizationTokenElement.getAccessToken(),
					pciAuthorizationTokenElement.getRefreshToken());
		}
	}

	@Override
	public void updateServiceAcctPciAuthorizationToken(PciAuthorizationTokenElement pcitoken) {
		// Passes a null owner, unlike updatePciAuthorizationToken, which always passes a user
		// name.
		utilDao.updatePciAuthorizationTokens(null, pcitoken.getAccessToken(), pcitoken.getRefreshToken());
	}

	@Override
	public List<String> getUnMappedUsersForOneDrive(int cloudId) {
		return getUnMappedUsers(cloudId, false);
	}

	@Override
	public List<String> getUnMappedSyncUsersForOneDrive(int cloudId) {
		return getUnMappedUsers(cloudId, true);
	}

	/** Users (with a sync policy, for sync) that have no OneDrive token record of their own. */
	private List<String> getUnMappedUsers(int cloudId, boolean sync) {
		List<String> userNames = new ArrayList<String>();
		for (User user : utilDao.getAllUsers(cloudId, null)) {
			// Backup (sync false) considers every user; sync considers only users with a non-empty
			// sync policy. Each user that qualifies costs one token lookup by name.
			if ((!sync || StringUtils.isNotEmpty(user.getSyncPolicyName()))
					&& utilDao.getPciAuthorizationTokensForUserName(cloudId, user.getUserName()) == null) {
				userNames.add(user.getUserName());
			}
		}
		return userNames;
	}

	/**
	 * Copies the token fields one by one; cloudStorageType is reduced to its name, and the user
	 * name is resolved through a separate user lookup.
	 */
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
		// A record with no userId, or whose user no longer exists, leaves userName unset.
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
	public void saveBlackListUser(int cloudId, BlackListUser backlistedUser) {
		utilDao.save(backlistedUser);
	}

	@Override
	public List<BlackListUser> getAllBlackListUsers(int cloudId) {
		return utilDao.findAll(BlackListUser.class, BlackListUser.class);
	}

	@Override
	public List<String> getAllBlackListUserNames(int cloudId) {
		return utilDao.getAllBlackListUserNames();
	}

	@Override
	public BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId, String userName, String localHost) {
		return utilDao.getBlackListUser(userName, localHost);
	}

	@Override
	public void deleteBlackListUser(int cloudId, String userName, String localHost) {
		utilDao.deleteBlackListUser(userName, localHost);
	}

	// ---- quotas (MB) and storage counters (KB) ----

	/** True if a file of fileSizeInMb MB passes the user's backup quota. */
	@Override
	public boolean isUserStorageLimitReached(int cloudId, double fileSizeInMb, String userName,
			String localHost) {
		// An unknown user is reported as under quota; localHost is not used.
		User user = utilDao.getUserForName(cloudId, userName);
		return user != null && isLimitReached(utilDao.getSizeAllowed(BackupPolicy.class, user.getPolicyName()),
				user.getUserName(), STORAGE_UTILIZED, fileSizeInMb);
	}

	/** The same check against the user's OneDrive backup policy. */
	@Override
	public boolean isUserO365StorageLimitReached(int cloudId, double fileSizeInMb, String userName,
			String localHost) {
		OneDriveBackupPolicy policy = userDao.getOneDrivePolicyForUserName(cloudId, userName);
		// A user with no OneDrive policy is reported as under quota.
		return policy != null && isLimitReached(policy.getUserSizeAllowed(), userName, STORAGE_UTILIZED,
				fileSizeInMb);
	}

	/** The same check against the user's sync quota (storageLimit: the file size in MB). */
	@Override
	public boolean isSyncUserStorageLimitReached(int cloudId, double fileSizeInMb, String userName, String localHost) {
		// An unknown user gives a limit of 0, which isLimitReached treats as no quota.
		return isLimitReached(userSyncStorageLimit(cloudId, userName), userName, SYNC_STORAGE, fileSizeInMb);
	}

	private boolean isLimitReached(double limitInMb, String userName, String counter, double fileSizeInMb) {
		// A limit of 0 or less means unlimited. Otherwise the KB counter is turned into MB and the
		// file is added: limit 100 MB with 97,280 KB used (95 MB) fails for a 6 MB file (101 >
		// 100) and passes for a 5 MB file (100 is not > 100).
		boolean reached = limitInMb > 0 && utilDao.getUserStorage(userName, counter) / 1024d + fileSizeInMb > limitInMb;
		logger.debug(userName + " quota " + limitInMb + " MB, " + counter + " reached: " + reached);
		return reached;
	}

	/** The backup quota (MB) of the device's user. */
	@Override
	public double userStorageLimit(int cloudId, String cloudName, Device device) {
		// A null device or unknown user gives 0, read elsewhere as no quota.
		User user = device == null ? null : utilDao.getUserForName(cloudId, device.getUserName());
		return user == null ? 0 : utilDao.getSizeAllowed(BackupPolicy.class, user.getPolicyName());
	}

	@Override
	public double userSyncStorageLimit(int cloudId, String userName) {
		User user = utilDao.getUserForName(cloudId, userName);
		// The same as userStorageLimit, but from the sync policy named on the user.
		return user == null ? 0 : utilDao.getSizeAllowed(SyncPolicy.class, user.getSyncPolicyName());
	}

	/**
	 * Adds a new backup to the counters of the device and its user: fileSize KB stored,
	 * latestVersionSize = the latest version's delta, pgChunkSize = KB held on this gateway (either
	 * may be null).
	 */
	@Override
	public void updateStorageUtilized(int cloudId, String deviceUUID, long fileSize, Long latestVersionSize, Long pgChunkSize) {
		// The owner comes from the device record; an unknown device passes a null owner.
		String owner = getUserNameFromDevice(cloudId, deviceUUID);
		// The total counter always grows; the two optional counters change only when given.
		utilDao.addStorage(owner, deviceUUID, STORAGE_UTILIZED, fileSize);
		if (latestVersionSize != null) {
			utilDao.addStorage(owner, deviceUUID, LATEST_VERSION_STORAGE, latestVersionSize);
		}
		if (pgChunkSize != null) {
			utilDao.addStorage(owner, deviceUUID, PG_STORAGE, pgChunkSize);
		}
	}

	/** Releases the KB of backups that are gone from this gateway. */
	@Override
	public void updateBkpOverviewForDeletedFiles(int cloudId, String deviceUUID, Long sizeInKB) {
		// The same KB come off both the total and the gateway counter; a null size changes
		// nothing.
		if (sizeInKB != null) {
			String owner = getUserNameFromDevice(cloudId, deviceUUID);
			utilDao.addStorage(owner, deviceUUID, STORAGE_UTILIZED, -sizeInKB);
			utilDao.addStorage(owner, deviceUUID, PG_STORAGE, -sizeInKB);
		}
	}

	/** Adds to the sync overview. */
	@Override
	public void saveSyncOverview(int cloudId, long fileSizeInKB, long size, long skippedFiles, long failedFiles) {
		// Both size arguments go into the one storage counter: 300 KB plus 200 adds 500.
		utilDao.incSyncOverview(false, "cloud", new Update().inc(STORAGE_UTILIZED, fileSizeInKB + size)
				.inc("skippedFiles", skippedFiles).inc("failedFiles", failedFiles));
	}

	@Override
	public void updateSyncOverview(double size) {
		utilDao.incSyncOverview(false, "cloud", new Update().inc(STORAGE_UTILIZED, size));
	}

	@Override
	public void updateUserSyncOverview(String userName, double size) {
		// The cast drops the fraction: 2.9 adds 2.
		utilDao.addStorage(userName, null, SYNC_STORAGE, (long) size);
	}

	@Override
	public void updateDailySyncOverView(int cloudId, long totalMatchedContent, double totalUnMatchedContent) {
		// The key is the local date in yyyy-MM-dd form, so it changes at local midnight.
		utilDao.incSyncOverview(true, new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				new Update().inc("totalMatchedContent", totalMatchedContent).inc("totalUnMatchedContent", totalUnMatchedContent));
	}

	@Override
	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView syncOverview) {
		utilDao.save(syncOverview);
	}

	// ---- backup images ----

	/** Returns the image with that id. */
	@Override
	public BackUpImage getBackupImageFile(int cloudId, String backupId, Device device) {
		// An empty id returns null without querying.
		return StringUtils.isEmpty(backupId) ? null : utilDao.getBackUpImage(device, UtilDao.toId(backupId));
	}

	/** Deletes the image with that id. */
	@Override
	public void deleteBackupFile(int cloudId, String backupId, Device device) {
		// An empty id deletes nothing.
		if (StringUtils.isNotEmpty(backupId)) {
			utilDao.removeBackUpImage(device, UtilDao.toId(backupId));
		}
	}

	/** Drops the image and its queue entry. */
	@Override
	public void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupBackupId,
			Device device) {
		// The same id string names both the image and its queue entry.
		utilDao.removeBackUpImage(device, UtilDao.toId(backupId));
		utilDao.removeFileInfo(Arrays.asList(backupId));
	}

	@Override
	public void updateGatewayInBackupImage(String backupId, String gatewayName) {
		utilDao.updateBackUpImage(UtilDao.toId(backupId), "gatewayName", gatewayName);
	}

	/** Stamps the user's name on the device's images. */
	@Override
	public void updateBackupImageTable(String userName, String policyName, Device device) {
		// Only the user name is written; the policy name is not stored.
		utilDao.setImagesUserName(device, userName);
	}

	/**
	 * After all chunks reached the cloud: writes the chunk list on the image (storage place CLOUD),
	 * whether its chunks are gzipped, and moves the KB from the gateway (pgFileSize) to the cloud
	 * (uploadedFileSize).
	 */
	@Override
	public void saveChunksAndUpdateStorageForBackup(Cloud cloud, BackupFile backupFile, String cloudName,
			String userName, String gatewayName, boolean isFullBackup, Device device, long uploadedFileSize, long pgFileSize,
			FileInfo bkpFileInfo) {
		utilDao.saveImageChunks(device, backupFile.getBackupId(), toImageChunks(backupFile.getChunkFiles()), CLOUD);
		utilDao.updateBackUpImage(backupFile.getBackupId(), "compressed", backupFile.isCompressed());
		// The owner comes from the device, not from the userName argument.
		String owner = device.getUserName();
		utilDao.addStorage(owner, device.getDeviceUUID(), CLOUD_STORAGE, uploadedFileSize);
		// pgFileSize KB leave the gateway counter while uploadedFileSize KB are added to the cloud
		// counter; the two amounts may differ.
		utilDao.addStorage(owner, device.getDeviceUUID(), PG_STORAGE, -pgFileSize);
	}

	@Override
	public void saveBackupFileInfoInMainDB(int cloudId, BackupFile backupFile, String userName, String folderName,
			String systemName, boolean encrypted, Device device) {
		// Writes the chunk list only; no storage counter changes.
		utilDao.saveImageChunks(device, backupFile.getBackupId(), toImageChunks(backupFile.getChunkFiles()), CLOUD);
	}

	/** The chunks of the newest stored version of folderName/fileName on the device; empty if none. */
	@Override
	public List<ChunkFile> getBackupFileIfExists(String userId, String folderName, String systemName, String fileName,
			Device device) {
		// "chunkFiles.0" exists only when the chunk array has at least one entry, so images with
		// no chunks are skipped.
		List<BackUpImage> images = utilDao.getBackUpImages(device, Criteria.where("devicePath").is(folderName)
				.and("fileName").is(fileName).and("chunkFiles.0").exists(true), 0, 1, "lastServerModifiedTime");
		return images.isEmpty() ? new ArrayList<ChunkFile>() : BackupFileDao.toBackupFile(images.get(0)).getChunkFiles();
	}

	@Override
	public long getCountOfTable(int cloudId, String userName, String systemName) {
		// systemName is used both to find the device and as the UUID to count.
		return utilDao.countBackUpImages(utilDao.getDeviceForUUID(systemName), Criteria.where(DEVICE_UUID).is(systemName));
	}

	/** One page of the device's (systemName) backup files, starting at start. */
	@Override
	public List<BackupFile> getBackupFiles(int cloudId, String userName, String systemName, int start) {
		List<BackupFile> files = new ArrayList<BackupFile>();
		// Ordered by _id from offset start: start 2000 returns images 2001 to 3000.
		for (BackUpImage image : utilDao.getBackUpImages(utilDao.getDeviceForUUID(systemName),
				Criteria.where(DEVICE_UUID).is(systemName), start, PAGE_SIZE, "_id")) {
			files.add(BackupFileDao.toBackupFile(image));
		}
		return files;
	}

	/** The ids among existingIds whose image is gone or deleted. */
	@Override
	public List<String> getDeletedBackupIds(int cloudId, String userName, String systemName, List<String> existingIds) {
		List<ObjectId> ids = new ArrayList<ObjectId>();
		for (String id : existingIds) {
			// An id that is not a valid ObjectId is left out of the query, so it can never be
			// found and always comes back as deleted.
			if (ObjectId.isValid(id)) {
				ids.add(new ObjectId(id));
			}
		}
		Set<String> present = new HashSet<String>();
		for (BackUpImage image : utilDao.getBackUpImages(utilDao.getDeviceForUUID(systemName),
				Criteria.where("id").in(ids).and(STATUS).ne(DELETED), 0, 0, "_id")) {
			present.add(image.getId().toString());
		}
		// Keeps existingIds' order. Example: ["x", A, B] where only A exists and is not DELETED
		// returns ["x", B]; a repeated id is removed every time it appears.
		List<String> deleted = new ArrayList<String>(existingIds);
		deleted.removeAll(present);
		return deleted;
	}

	/** The newest version of the file at sourcePath on the device (node); null if none. */
	@Override
	public BackupFile getBackupLatestFile(int cloudId, String node, String sourcePath) {
		// Splits at the last '/': "docs/a.txt" gives folder "docs" and name "a.txt". "a.txt" (cut
		// -1) and "/a.txt" (cut 0) both search by name alone, because the folder is added only
		// when cut > 0.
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
	public int getchunkFileCountForGivenPath(int cloudId, String userName, String deviceUUID, String sourcePath) {
		BackupFile file = getBackupLatestFile(cloudId, deviceUUID, sourcePath);
		// A missing file counts as 0 chunks.
		return file == null ? 0 : file.getChunkFiles().size();
	}

	@Override
	public String getBackupIDForMd5(int cloudId, String deviceUUID, String md5) {
		List<BackUpImage> images = utilDao.getBackUpImages(utilDao.getDeviceForUUID(deviceUUID),
				Criteria.where("md5Checksum").is(md5), 0, 1, "_id");
		return images.isEmpty() ? null : images.get(0).getId().toString();
	}

	@Override
	public boolean checkBackupFileExistForUserByName(String user) {
		// Reads the devices of cloud 1 and stops at the first device holding any image.
		for (Device device : utilDao.getAllDevicesForUser(1, user)) {
			if (utilDao.countBackUpImages(device, Criteria.where(DEVICE_UUID).is(device.getDeviceUUID())) > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isFileUploadedToday(String nodeUUID) {
		// Midnight of today in the JVM's default time zone, compared in epoch milliseconds.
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
			// Copies properties with matching names between the two ChunkFile types; properties
			// with no counterpart are dropped.
			BeanUtils.copyProperties(chunkFile, imageChunk);
			imageChunks.add(imageChunk);
		}
		return imageChunks;
	}

	// ---- search index, audit, trash, chunks ----

	@Override
	public void addFileToTable(SearchIndex searchIndex, String cloudName) {
		utilDao.save(searchIndex);
	}

	@Override
	public void saveAudit(int cloudId, AuditHistory auditHistory) {
		utilDao.save(auditHistory);
	}

	@Override
	public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int cloudId) {
		return utilDao.findAll(DeletedBackUpImage.class, DeletedBackUpImage.class);
	}

	@Override
	public void deleteAllDeletedBackupFiles(int deletionStartIntervalDays) {
		// The long literal keeps the product from overflowing an int: 30 days is 2,592,000,000 ms,
		// above Integer.MAX_VALUE (2,147,483,647).
		utilDao.deleteDeletedBackUpImagesBefore(new Date(System.currentTimeMillis() - deletionStartIntervalDays * 86400000L));
	}

	@Override
	public void deleteUnReferencedChunks(int cloudId) {
		utilDao.deleteUnReferencedChunks();
	}

	// ---- gateway queue (FileInfo) ----

	/** The queued file with that backup id. */
	@Override
	public FileInfo getFileInfoFromMongo(int cloudId, String cloudName, String backupId) {
		return utilDao.getFileInfo(backupId);
	}

	/** The queued file with that backup id, wherever it was queued. */
	@Override
	public FileInfo getPgFileFromMongo(int cloudId, String cloudName, String backupId, boolean encryption) {
		// The encryption flag and cloud arguments do not change the lookup.
		return utilDao.getFileInfo(backupId);
	}

	/** The queued file with the id given last. */
	@Override
	public FileInfo getFileInfo(String userId, String folderName, String systemName, String sourcePath) {
		return utilDao.getFileInfo(sourcePath);
	}

	@Override
	public boolean saveFileInfoInMongo(FileInfo file) {
		// Goes to the backup queue.
		return saveFileInfo(file, false, null);
	}

	/** Queues the file again: in the sync queue when sync is true, else in the backup queue. */
	@Override
	public boolean saveFileInfo(FileInfo currentFileInfo, boolean sync, String nodeUUID) {
		try {
			// Any runtime failure is logged and turned into false, so callers test the result
			// rather than catch the exception.
			utilDao.saveFileInfo(currentFileInfo, sync);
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
		// Removes both the plain id and its "DEDUPED-FILE-" form in one call, whichever of them
		// exists.
		utilDao.removeFileInfo(Arrays.asList(fileId.toString(), "DEDUPED-FILE-" + fileId));
	}

	@Override
	public List<FailedFileInfo> getFailedFiles(int cloudId, String deviceUUID) {
		// The flag picks the queue: false for backup failures, true for sync failures.
		return utilDao.getFailedFiles(false, deviceUUID);
	}

	@Override
	public void deleteFailedFile(int cloudId, String failedFileId) {
		utilDao.removeFailedFile(false, failedFileId);
	}

	@Override
	public void saveFailedFile(int cloudId, FileInfo fileInfo) {
		utilDao.saveFailedFile(false, fileInfo);
	}

	@Override
	public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String nodeUUID) {
		// Sync counterpart of getFailedFiles.
		return utilDao.getFailedFiles(true, nodeUUID);
	}

	@Override
	public void deleteSyncFailedFile(int cloudId, String fileId) {
		utilDao.removeFailedFile(true, fileId);
	}

	@Override
	public void saveSyncFailedFile(int cloudId, FileInfo fileInfo) {
		utilDao.saveFailedFile(true, fileInfo);
	}

	// ---- sync files and revisions ----

	/** Stores the uploaded sync file under its revision id, with its user's name. */
	@Override
	public void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile) {
		// An id already set is kept; only an empty id is filled from the backup id.
		if (StringUtils.isEmpty(backupFile.getId()) && backupFile.getBackupId() != null) {
			backupFile.setId(backupFile.getBackupId().toString());
		}
		utilDao.saveSyncFile(backupFile, userName);
	}

	/** The sync file with that id. */
	@Override
	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String syncId) {
		// An empty id returns null without querying.
		return StringUtils.isEmpty(syncId) ? null : utilDao.getSyncFile(syncId);
	}

	/** The chunks of the sync file with that id; empty if none. */
	@Override
	public List<ChunkFile> getSyncFileIfExists(String syncId) {
		BackupFile file = getSyncFile(1, null, null, syncId);
		// Never null: a missing file gives an empty list.
		return file == null ? new ArrayList<ChunkFile>() : file.getChunkFiles();
	}

	/** The newest sync file at sourcePath from the device localHost. */
	@Override
	public BackupFile getSyncFile(int cloudId, String userName, String localHost, String sourcePath, String createdOn) {
		// Unlike getBackupLatestFile, a path with no '/' searches folder "", and "/a.txt" also
		// gives folder "" (substring(0, 0)).
		int cut = sourcePath.lastIndexOf('/');
		return utilDao.getLatestSyncFile(cut < 0 ? "" : sourcePath.substring(0, cut), sourcePath.substring(cut + 1),
				localHost);
	}

	@Override
	public void deleteSyncFile(int cloudId, String userName, String localHost, String sourcePath, String id) {
		utilDao.removeSyncFile(id);
	}

	/** Releases the chunk references of the sync file id. */
	@Override
	public void dereferanceSyncTable(int cloudId, String userName, String localHost, String sourcePath, String id) {
		// This resolves to the id-only getSyncFile overload, so only id selects the file; the
		// other arguments do not narrow the search.
		BackupFile file = getSyncFile(cloudId, userName, localHost, id);
		if (file != null) {
			List<String> md5s = new ArrayList<String>();
			for (ChunkFile chunk : file.getChunkFiles()) {
				md5s.add(chunk.getMd5());
			}
			// The chunks' md5s are released together, in the "SYNC" scope.
			utilDao.releaseChunks(md5s, "SYNC");
		}
	}

	/** Drops the revision and an image left without one. */
	@Override
	public void deleteRevision(int cloudId, String revisionId, String consolidatedImageId) {
		utilDao.removeRevision(UtilDao.toId(revisionId), UtilDao.toId(consolidatedImageId));
	}

	@Override
	public void deleteRevision(int cloudId, FileRevision fileRevision) {
		utilDao.remove(fileRevision.getId(), FileRevision.class);
	}

	@Override
	public void deleteSharedFileImage(String userName, String string, String id) {
		// new ObjectId throws IllegalArgumentException when id is not a valid ObjectId string.
		utilDao.removeConsolidatedImage(new ObjectId(id));
	}

	@Override
	public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long uploadedDate) {
		return utilDao.getFileRevisionsBefore(uploadedDate, null);
	}

	@Override
	public List<FileRevision> getAllSyncFilesToBeDeletedByUserName(int cloudId, long uploadedDate, String userName) {
		// The per-user form of getAllFilesTobeDeleted, which passes a null user.
		return utilDao.getFileRevisionsBefore(uploadedDate, userName);
	}

	// ---- backup batches, overviews, log ----

	@Override
	public BackupBatch getBackupBatchById(int cloudId, String batchId) {
		return utilDao.getBackupBatch(batchId);
	}

	@Override
	public void saveBackupBatch(int cloudId, BackupBatch backupBatch) {
		utilDao.saveBackupBatch(backupBatch);
	}

	/** Closes the batch with that status; error code 0 clears the code. */
	@Override
	public void updateBackupBatch(int cloudId, ObjectId batchId, String status, int errorCode) {
		// The end time is set to now whatever the status.
		Update update = Update.update(STATUS, status).set("batchEndTimestamp", System.currentTimeMillis());
		if (errorCode == 0) {
			update.unset("errorCode");
		} else {
			// The code is stored as text: 3 becomes "3".
			update.set("errorCode", String.valueOf(errorCode));
		}
		utilDao.updateBackupBatch(batchId, update);
	}

	/** Adds uploadedFiles processed files and backedUpSize bytes to the batch progress. */
	@Override
	public void updateBackupBatch(int cloudId, String batchFileId, int uploadedFiles, Long backedUpSize) {
		// A null size adds 0 bytes.
		addToBatch(batchFileId, uploadedFiles, backedUpSize == null ? 0 : backedUpSize);
	}

	/**
	 * After an agent's upload request: the files and bytes uploaded are added to the batch and to
	 * the device's running counters; backupSize is the batch's size to upload (KB).
	 */
	@Override
	public void updateBackBatchAndOverview(int cloudId, String batchId, int uploadedFiles, long uploadedBytes, String deviceUUID,
			long backupSize) {
		// The batch is updated first; when the device has no overview yet, one is created before
		// its counters are added.
		addToBatch(batchId, uploadedFiles, uploadedBytes);
		if (utilDao.getDeviceBackupOverView(deviceUUID) == null) {
			saveDeviceBackupOverView(cloudId, utilDao.getDeviceForUUID(deviceUUID));
		}
		updateUplodedFilesInBackupOverView(cloudId, deviceUUID, uploadedFiles, uploadedBytes, backupSize);
	}

	/** Progress is kept as "uploaded/total" files and uploaded bytes. */
	private void addToBatch(String batchId, long files, long bytes) {
		// A missing batch is logged at debug level and skipped, and nothing fails.
		BackupBatch batch = utilDao.getBackupBatch(batchId);
		if (batch == null) {
			logger.debug("No backup batch " + batchId);
			return;
		}
		String total = StringUtils.defaultString(batch.getTotalNoOfFiles(), "0");
		// With no stored progress the string starts as "0/" plus the total, and the total itself
		// defaults to "0".
		String[] parts = StringUtils.defaultIfEmpty(batch.getUploadedFiles(), "0/" + total).split("/");
		long uploaded = NumberUtils.toLong(parts[0]) + files;
		long size = NumberUtils.toLong(batch.getUploadedSize()) + bytes;
		// Example: "3/10" plus 2 files writes "5/10". The total kept is the one already in the
		// string, and a value that is not a number is read as 0 by NumberUtils.toLong.
		utilDao.updateBackupBatch(batch.getId(), Update.update("uploadedFiles", uploaded + "/" + (parts.length > 1 ? parts[1] : total))
				.set("uploadedSize", String.valueOf(size)));
	}

	/** Marks the device's running batches as interrupted. */
	@Override
	public void updateInterruptedBackBatch(int cloudId, String agentUUID) {
		// Only batches still STARTED are changed, and each gets the current time as its end.
		utilDao.updateBatchesOfDevice(agentUUID, "STARTED",
				Update.update(STATUS, "INTERRUPTED").set("batchEndTimestamp", System.currentTimeMillis()));
	}

	/** The end time of the device's first completed batch. */
	@Override
	public Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID) {
		BackupBatch batch = utilDao.getBatchOfDevice(deviceUUID, COMPLETED, Sort.Direction.ASC);
		return batch == null ? null : batch.getBatchEndTimestamp();
	}

	/** True when the device's last batch has ended (or it has none). */
	@Override
	public boolean isBackupRestoreCompletedOrFailed(int cloudId, String node) {
		BackupBatch batch = utilDao.getBatchOfDevice(node, null, Sort.Direction.DESC);
		// Any status other than STARTED or PAUSED, such as INTERRUPTED, counts as ended.
		return batch == null || !Arrays.asList("STARTED", "PAUSED").contains(batch.getStatus());
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUID) {
		return utilDao.getDeviceBackupOverView(deviceUID);
	}

	@Override
	public boolean isDeviceFullBackup(int cloudId, String systemName) {
		DeviceBackupOverView overView = utilDao.getDeviceBackupOverView(systemName);
		// A device counts as full backup when it has no overview or no first backup end time.
		return overView == null || StringUtils.isEmpty(overView.getFirstBkpEndTime());
	}

	/** Creates the device's overview, when it has none. */
	@Override
	public void saveDeviceBackupOverView(int cloudId, Device node) {
		// A null device does nothing; an unknown user stores a null email.
		if (node != null) {
			User user = utilDao.getUserForName(cloudId, node.getUserName());
			utilDao.createDeviceBackupOverView(node, user == null ? null : user.getEmailId());
		}
	}

	@Override
	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView bkpOverview) {
		utilDao.save(bkpOverview);
	}

	@Override
	public void updateDeviceBackupOverView(int cloudId, String node, int batchId, DeviceBackupOverView bkpOverview) {
		// Saves the overview as given; node and batchId play no part.
		utilDao.save(bkpOverview);
	}

	/**
	 * Adds uploadedFiles files and uploadedBytes bytes to the running counters; backupSize is the
	 * batch's size to upload (KB).
	 */
	@Override
	public void updateUplodedFilesInBackupOverView(int cloudId, String nodeUUID, int uploadedFiles, long uploadedBytes,
			long backupSize) {
		// Bytes become KB by integer division: 1,536 bytes add 1 and 1,023 bytes add 0.
		Update update = new Update().inc("currentlyRunningBkpNoOfFiles", uploadedFiles).inc("currentlyRunningBkpTotalSizeOfFiles",
				uploadedBytes / 1024);
		// Zero or a negative value leaves the stored totalSizeToUpload unchanged.
		if (backupSize > 0) {
			update.set("totalSizeToUpload", backupSize);
		}
		utilDao.updateDeviceBackupOverView(nodeUUID, update);
	}

	@Override
	public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
		utilDao.updateBackupLog(backupLog);
	}

	// ---- OneDrive server queue (by OneDrive policy name) ----

	@Override
	public List<BackupBatch> getBatchList(String policyName) {
		return utilDao.getOdBatches(policyName);
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId batchFileId, String policyName) {
		// Deleted by id alone; policyName is not passed on.
		utilDao.deleteOdBatch(batchFileId);
	}

	/** Marks the batch paused in the queue; its items stay. */
	@Override
	public void updateBatchStatusInOdServer(ObjectId batchFileId, String policyName) {
		utilDao.pauseOdBatch(batchFileId);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId) {
		return utilDao.getDriveFileInfos(batchId);
	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoList() {
		// A null batch id asks UtilDao for the items of every batch.
		return utilDao.getDriveFileInfos(null);
	}

	/** Removes the device's pending events of that type (e.g. START_BACKUP). */
	@Override
	public void deleteEventHubForDeviceUUID(int cloudId, String nodeUUID, String eventType) {
		utilDao.deleteEvents(nodeUUID, eventType);
	}

	@Override
	public void updatePrevDeviceDeltaToken(int cloudId, String nodeuuid) {
		utilDao.rollbackDeltaToken(nodeuuid);
	}
}
