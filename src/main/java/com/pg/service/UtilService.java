/*
 * Declares lookups and updates for backup files, chunks, sync revisions, devices, users,
 * blacklisted users, policies, batches, overviews, failed files, audit history and authorization
 * tokens. Many methods come in backup and sync pairs with matching parameter types, such as
 * getFailedFiles and getSyncFailedFiles or restoreQueue and restoreSyncQueue, so pick the one that
 * matches the flow. No method declares a checked exception. Identifiers arrive sometimes as
 * ObjectId and sometimes as String, so convert to the type each signature names.
 */
package com.pg.service;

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
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.OneDriveBackupPolicy;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.CloudUsersElement;
import com.pg.element.DeletedUsersElement;
import com.pg.element.NetworkThrottlingElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * Database lookups and updates, mostly keyed by an int cloudId. Several methods are overloaded with
 * different argument lists, so check the full signature before calling or changing one.
 */
public interface UtilService {

  /**
   * Method get encryption Key. 
   */
  String getEncryptionKey(int cloudId, String productType);
  List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int cloudId, String nodeType,
      String folderName, String localHostName);

  /**
   * One of three storage-limit checks, together with the sync and O365 variants. Each takes the
   * file size in MB as a double.
   */
  boolean isUserStorageLimitReached(int cloudId, double fileSizeInMb, String userName, String localHost);

  /**
   * getAllUsers and getAllClouds both return List<CloudUsersElement> for a cloudId, while
   * getAllUser, in the singular, returns User objects; the near-identical names are easy to mix
   * up.
   */
  List<CloudUsersElement> getAllUsers(int cloudId);

  /**
   * Office365UploadService has a getThreadSize of the same name that takes only the cloudName.
   */
  long getThreadSize(int cloudId, String cloudName);
  
  void updateBackupImageTable(String userName, String policyName,  Device device);
  
  /**
   * encrypted is the only boolean, and Device comes last, as it also does in deleteBackupFiles and
   * deleteBackupFile.
   */
  void saveBackupFileInfoInMainDB(int cloudId, BackupFile backupFile, String userName, String folderName,
      String systemName, boolean encrypted, Device device);

  /**
   * userId is a String here and in getFileInfo, unlike the int cloudId used elsewhere in this interface.
   */
  List<ChunkFile> getBackupFileIfExists(String userId, String folderName, String systemName,
      String fileName, Device device);

  /**
   * backupId and dedupBackupId are adjacent Strings, so swapping them still compiles.
   */
  void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupBackupId, Device device);

  Map<String, List<String>> getAllDeviceUUIDS(int cloudId);

  List<DeletedUsersElement> getAllDeletedUsers(int cloudId);

  List<ChunkFile> getSyncFileIfExists(String syncId);

  /**
   * Same parameter order as getBackupFileIfExists up to systemName, but it ends with sourcePath
   * where that method has fileName, and it takes no Device.
   */
  FileInfo getFileInfo(String userId, String folderName, String systemName, String sourcePath);

  boolean isDeviceFullBackup(int cloudId, String systemName);
  PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int cloudId,
      String provisioningUserName);

  void addFileToTable(SearchIndex searchIndex, String cloudName);

  long getCountOfTable(int cloudId, String userName, String systemName);

  /**
   * getCountOfTable returns a long while start here is an int, so a count cannot be passed as
   * start without a narrowing cast.
   */
  List<BackupFile> getBackupFiles(int cloudId, String userName, String systemName, int start);

  List<String> getDeletedBackupIds(int cloudId, String userName, String systemName,
      List<String> existingIds);

  List<CloudUsersElement> getAllClouds(int cloudId);

  List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int cloudId);

  List<String> getAllDeviceByUserName(int cloudId, String userName);

  void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement,
      String userName);

  List<CloudCustomisableDetails> getCloudLicenseDetails(String provlUserName);

  /**
   * userId is an ObjectId here, unlike the String userId of getBackupFileIfExists and getFileInfo.
   */
  PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId userId);

  User getUserInfoByName(int cloudId, String userName);

  String getUserNameFromDevice(int cloudId, String nodeUUID);

  List<PciAuthorizationTokenElement> getAllPCITokenElements(int cloudId);

  boolean isBackupRestoreCompletedOrFailed(int cloudId, String node);
  
  Cloud getCloud(int cloudId);
  
  BackupFile getBackupLatestFile(int cloudId, String node, String sourcePath);

  int getchunkFileCountForGivenPath(int cloudId, String userName, String deviceUUID, String sourcePath);

  void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile);
  
  /**
   * getSyncFile is overloaded: this form takes cloudName, userName and syncId, and the other takes
   * userName, localHost, sourcePath and createdOn.
   */
  BackupFile getSyncFile(int cloudId, String cloudName, String userName, String syncId);
  
  void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog);

  String getBackupIDForMd5(int cloudId, String deviceUUID, String md5);

  void deleteUnReferencedChunks(int cloudId);

  /**
   * All four values are longs, and only the first states its unit (KB) in its name.
   */
  void saveSyncOverview(int cloudId, long fileSizeInKB, long size, long skippedFiles, long failedFiles);

  public Device getDeviceForUUID(int cloudId, String node);

  boolean isSyncUserStorageLimitReached(int cloudId, double fileSizeInMb, String userName, String localHost);

  /**
   * getAllSyncFilesToBeDeletedByUserName takes the same long uploadedDate and adds a userName.
   */
  List<FileRevision> getAllFilesTobeDeleted(int cloudId, long uploadedDate);

  /**
   * Overloaded: this one takes a FileRevision, the other a revision id and a consolidated image id.
   */
  void deleteRevision(int cloudId, FileRevision fileRevision);

  void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView syncOverview);
  /**
   * Three similar names: this one takes only cloudId and returns a Map of String to Device lists,
   * getAllDevicesforUser returns a Device list for one userName, and getAllDeviceByUserName
   * returns Strings.
   */
  Map<String, List<Device>> getAllDeviceForUser(int cloudId);
  
  void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync);

  /**
   * Unlike UploadService.saveFileInfo, which takes cloudName and userName first, this form takes
   * the FileInfo first, followed by a sync flag and nodeUUID.
   */
  boolean saveFileInfo(FileInfo currentFileInfo, boolean sync, String nodeUUID);

  void deleteRevision(int cloudId, String revisionId, String consolidatedImageId);

  void deleteBackupFile(int cloudId, String backupId,  Device device);
  /**
   * uploadedFiles is an int while uploadedBytes and backupSize are longs, and batchId is a String.
   */
  void updateBackBatchAndOverview(int cloudId, String batchId, int uploadedFiles,
		long uploadedBytes,String deviceUUID, long backupSize);
	/**
	 * Same signature as UploadService.restoreQueue, and restoreSyncQueue here takes the same
	 * arguments.
	 */
	boolean restoreQueue(FileInfo fileInfo, Cloud cloud);
	
	void updateGatewayInBackupImage(String backupId, String gatewayName);
	
	FileInfo getPgFileFromMongo(int cloudId, String cloudName,String backupId,boolean encryption);

	/**
	 * The three-argument form of UploadService.removeBackupFromTempDb, with the added
	 * bkpFolderStatus flag.
	 */
	void removeBackupFromTempDb(Cloud cloud, ObjectId fileId,boolean bkpFolderStatus);

	void updateInterruptedBackBatch(int cloudId, String agentUUID);

	/**
	 * Returns a double, the same type as the fileSizeInMb taken by the storage-limit checks.
	 */
	double userStorageLimit(int cloudId, String cloudName, Device device);

	BackUpImage getBackupImageFile(int cloudId, String backupId, Device device);

	/**
	 * getSyncFailedFiles has the same parameter types; so do deleteFailedFile and
	 * deleteSyncFailedFile, and saveFailedFile and saveSyncFailedFile.
	 */
	List<FailedFileInfo> getFailedFiles(int cloudId, String deviceUUID);

	void deleteFailedFile(int cloudId, String failedFileId);

	void saveFailedFile(int cloudId, FileInfo fileInfo);

	/**
	 * getUnMappedSyncUsersForOneDrive has the identical signature for the sync side.
	 */
	List<String> getUnMappedUsersForOneDrive(int cloudId);
	
	boolean saveFileInfoInMongo(FileInfo file);
	
	/**
	 * Takes the same first three arguments as getPgFileFromMongo, but without the encryption flag.
	 */
	FileInfo getFileInfoFromMongo(int cloudId , String cloudName, String backupId);
	
	DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUID);
	
	/**
	 * Takes only the token element, with no cloudId, unlike updatePciAuthorizationToken, which
	 * also takes a userName.
	 */
	void updateServiceAcctPciAuthorizationToken(
			PciAuthorizationTokenElement pcitoken);
	
	/**
	 * sizeInKB is a boxed Long and may be null, so check it before unboxing.
	 */
	void updateBkpOverviewForDeletedFiles(int cloudId, String deviceUUID,
			 Long sizeInKB);
	
	/**
	 * Overloaded with a two-argument form that has no node and no batchId. batchId is an int here,
	 * but getBackupBatchById and updateBackBatchAndOverview take a String batch id.
	 */
	void updateDeviceBackupOverView(int cloudId, String node, int batchId,
			DeviceBackupOverView bkpOverview);
	
	/**
	 * Its only argument is a day count, and it takes no cloudId.
	 */
	void deleteAllDeletedBackupFiles(int deletionStartIntervalDays);
	
	void saveBlackListUser(int cloudId, BlackListUser backlistedUser);
	
	List<BlackListUser> getAllBlackListUsers(int cloudId);
	
	List<String> getAllBlackListUserNames(int cloudId);
	
	/**
	 * Looks the user up by the userName and localHost pair, the same pair that deleteBlackListUser
	 * takes.
	 */
	BlackListUser getBlackListUserbyNameAndLocalHost(int cloudId,String userName, String localHost);
	
	void deleteBlackListUser(int cloudId, String userName, String localHost);
	
	List<User> getAllUser(int cloudId);

	/**
	 * getSyncPolicy has the same (int, String) parameters and the same SyncPolicy return type.
	 */
	SyncPolicy getSyncpolicyByName(int cloudId, String syncPolicyName);

	List<FileRevision> getAllSyncFilesToBeDeletedByUserName(int cloudId, long uploadedDate, String userName);

	BackupFile getSyncFile(int cloudId, String userName, String localHost, String sourcePath, String createdOn);

	/**
	 * dereferanceSyncTable takes exactly the same five parameters, so the two can be swapped at a
	 * call site without a compile error.
	 */
	void deleteSyncFile(int cloudId, String userName, String localHost, String sourcePath, String id);

	void dereferanceSyncTable(int cloudId, String userName, String localHost, String sourcePath,String id);

	void deleteSharedFileImage(String userName, String string, String id);

	/**
	 * This method and updateSyncOverview take size as a double, while updateStorageUtilized takes
	 * its sizes as longs.
	 */
	void updateUserSyncOverview(String userName, double size);

	void updateSyncOverview(double size);

	BackupBatch getBackupBatchById(int cloudId, String batchId);

	double userSyncStorageLimit(int cloudId, String userName);
	
	/**
	 * fileSize is a primitive long, while latestVersionSize and pgChunkSize are boxed Longs that
	 * may be null.
	 */
	void updateStorageUtilized(int cloudId, String deviceUUID, long fileSize,Long latestVersionSize, Long pgChunkSize);
	
	/**
	 * The sizes are primitive longs, so zero rather than null means none.
	 */
	void saveChunksAndUpdateStorageForBackup(Cloud cloud, BackupFile backupFile ,String cloudName, String userName, 
			  String gatewayName, boolean isFullBackup, Device device,long uploadedFileSize,long pgFileSize,FileInfo bkpFileInfo);

	List<User> getAllUsersForPolicy(int cloudId, String policyName);

	List<Device> getAllDevicesforUser(int cloudId, String userName);

	/**
	 * Takes no arguments at all.
	 */
	List<DriveFileInfo> getDriveFileInfoList();

	String getAccessTokenForODBBackup(int cloudId);

	/**
	 * updateBatchStatusInOdServer takes the same (ObjectId, String) pair.
	 */
	void deleteBatchFromOdServer(ObjectId batchFileId, String policyName);

	List<BackupBatch> getBatchList(String policyName);

	List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId);

	void saveBackupBatch(int cloudId, BackupBatch backupBatch);

	void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView bkpOverview);

	void saveDeviceBackupOverView(int cloudId, Device node);
	
	/**
	 * Returns a boxed Long, so check the result for null before unboxing.
	 */
	Long getFirstBackupEndDate(int cloudId, String userName, String deviceUUID);

	List<OneDriveBackupPolicy> getPolicyForBluKrypt(int cloudId);

	void updatePrevDeviceDeltaToken(int cloudId, String nodeuuid);

	void updateBatchStatusInOdServer(ObjectId batchFileId, String policyName);

	void deleteEventHubForDeviceUUID(int cloudId, String nodeUUID, String eventType);

	/**
	 * totalMatchedContent is a long but totalUnMatchedContent is a double.
	 */
	void updateDailySyncOverView(int cloudId, long totalMatchedContent,
			double totalUnMatchedContent);

	/**
	 * Takes only a user String and no cloudId.
	 */
	boolean checkBackupFileExistForUserByName(String user);

	BackupPolicy getBackupPolicy(int cloudId, String policyName);

	SyncPolicy getSyncPolicy(int cloudId, String policyName);

	/**
	 * Overloaded: this one takes an ObjectId batchId plus a String status and an int errorCode. The
	 * other takes a String batchFileId, an int uploadedFiles and a boxed Long size that may be null.
	 */
	void updateBackupBatch(int cloudId, ObjectId batchId, String status, int errorCode);

	void updateBackupBatch(int cloudId, String batchFileId, int uploadedFiles, Long backedUpSize);

	List<String> getUnMappedSyncUsersForOneDrive(int cloudId);

	List<FailedFileInfo> getSyncFailedFiles(int cloudId, String nodeUUID);

	boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud);

	void deleteSyncFailedFile(int cloudId, String fileId);

	void saveSyncFailedFile(int cloudId, FileInfo fileInfo);
	
	/**
	 * uploadedBytes and backupSize are longs, even though uploadedFiles is an int.
	 */
	void updateUplodedFilesInBackupOverView(int cloudId, String nodeUUID, int uploadedFiles, long uploadedBytes,
			long backupSize);

	boolean isUserO365StorageLimitReached(int cloudId, double fileSizeInMb, String userName, String localHost);

	/**
	 * Takes only nodeUUID and no cloudId.
	 */
	boolean isFileUploadedToday(String nodeUUID);

	void saveAudit(int cloudId, AuditHistory auditHistory);

}
