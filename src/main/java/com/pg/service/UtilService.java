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
 * Database lookups and updates, mostly keyed by an int userId. Several methods are overloaded with
 * different argument lists, so check the full signature before calling or changing one.
 */
public interface UtilService {

  /**
   * Method get encryption Key. 
   */
  String getEncryptionKey(int userId, String node);
  List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int userId, String nodeType,
      String folderName, String localHostName);

  /**
   * One of three storage-limit checks, together with the sync and O365 variants. Each takes the
   * limit as a double.
   */
  boolean isUserStorageLimitReached(int userId, double storageLimitPercentage, String userName, String localHost);

  List<CloudUsersElement> getAllUsers(int userId);

  long getThreadSize(int userId, String folderName);
  
  void updateBackupImageTable(String userName, String policyName,  Device device);
  
  void saveBackupFileInfoInMainDB(int userId, BackupFile backupFile, String userName, String folderName,
      String systemName, boolean encrypted, Device device);

  /**
   * userId is a String here and in getFileInfo, unlike the int used elsewhere in this interface.
   */
  List<ChunkFile> getBackupFileIfExists(String userId, String folderName, String systemName,
      String fileName, Device device);

  void deleteBackupFiles(int userId, String fileId, String folderName, String systemName, String fileName, Device device);

  Map<String, List<String>> getAllDeviceUUIDS(int userId);

  List<DeletedUsersElement> getAllDeletedUsers(int userId);

  List<ChunkFile> getSyncFileIfExists(String userName);

  FileInfo getFileInfo(String userId, String folderName, String systemName, String sourcePath);

  boolean isDeviceFullBackup(int userId, String systemName);
  PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int userId,
      String provisioningUserName);

  void addFileToTable(SearchIndex searchIndex, String userName);

  long getCountOfTable(int userId, String userName, String systemName);

  List<BackupFile> getBackupFiles(int userId, String userName, String systemName, int start);

  List<String> getDeletedBackupIds(int userId, String userName, String systemName,
      List<String> existingIds);

  List<CloudUsersElement> getAllClouds(int userId);

  List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int userId);

  List<String> getAllDeviceByUserName(int userId, String userName);

  void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement,
      String userId);

  List<CloudCustomisableDetails> getCloudLicenseDetails(String provlUserName);

  PciAuthorizationTokenElement getPCITokenElement(int userId, ObjectId pcitokenId);

  User getUserInfoByName(int userId, String userName);

  String getUserNameFromDevice(int userId, String nodeUUID);

  List<PciAuthorizationTokenElement> getAllPCITokenElements(int userId);

  boolean isBackupRestoreCompletedOrFailed(int userId, String node);
  
  Cloud getCloud(int userId);
  
  BackupFile getBackupLatestFile(int userId, String node, String sourcePath);

  int getchunkFileCountForGivenPath(int userId, String userName, String deviceUUID, String sourcePath);

  void saveSyncFileInfo(int userId, String userName, String deviceUUID, BackupFile backupFile);
  
  /**
   * Overloaded further down with localHost, sourcePath and createdOn, so the argument count picks
   * the lookup.
   */
  BackupFile getSyncFile(int userId, String userName, String deviceUUID, String fileName);
  
  void updateBackupLog(int userId, String deviceUUID, BackupLog backupLog);

  String getBackupIDForMd5(int userId, String deviceUUID, String md5);

  void deleteUnReferencedChunks(int userId);

  void saveSyncOverview(int userId, long totalFiles, long size, long skippedFiles, long failedFiles);

  public Device getDeviceForUUID(int userId, String node);

  boolean isSyncUserStorageLimitReached(int userId, double storageLimit, String userName, String localHost);

  List<FileRevision> getAllFilesTobeDeleted(int userId, long uploadedDate);

  /**
   * Overloaded: this one takes a FileRevision, the other a user name and node uuid.
   */
  void deleteRevision(int userId, FileRevision fileRevision);

  void saveDailyUserBackupOverView(int userId, DailyUserBackupOverView syncOverview);
  Map<String, List<Device>> getAllDeviceForUser(int userId);
  
  void updateUserStoragePath(int userId, String userName, String path, boolean b);

  boolean saveFileInfo(FileInfo currentFileInfo, boolean b, String nodeUUID);

  void deleteRevision(int userId, String userName, String nodeuuid);

  void deleteBackupFile(int userId, String userName,  Device device);
  void updateBackBatchAndOverview(int userId, String node, int batchId,
		long successCount,String policyName, long backupSize);
	/**
	 * Same signature as UploadService.restoreQueue. restoreSyncQueue is the sync counterpart.
	 */
	boolean restoreQueue(FileInfo fileInfo, Cloud cloud);
	
	void updateGatewayInBackupImage(String userName, String nodeUUID);
	
	FileInfo getPgFileFromMongo(int userId, String fileUUID,String nodeUUID,boolean encryption);

	/**
	 * Takes one more flag than the UploadService method of the same name.
	 */
	void removeBackupFromTempDb(Cloud cloud, ObjectId fileId,boolean bkpFolderStatus);

	void updateInterruptedBackBatch(int userId, String agentUUID);

	double userStorageLimit(int userId, String userName, Device device);

	BackUpImage getBackupImageFile(int userId, String userName, Device localHost);

	List<FailedFileInfo> getFailedFiles(int userId, String string);

	void deleteFailedFile(int userId, String failedFileId);

	void saveFailedFile(int userId, FileInfo fileInfo);

	List<String> getUnMappedUsersForOneDrive(int userId);
	
	boolean saveFileInfoInMongo(FileInfo file);
	
	FileInfo getFileInfoFromMongo(int userId , String folderName, String systemName);
	
	DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int userId, String deviceUID);
	
	void updateServiceAcctPciAuthorizationToken(
			PciAuthorizationTokenElement pcitoken);
	
	/**
	 * totalBkpFiles is a boxed Long and may be null, so check it before unboxing.
	 */
	void updateBkpOverviewForDeletedFiles(int userId, String node,
			 Long totalBkpFiles);
	
	/**
	 * Overloaded: this variant also takes node and batchId, and the other takes only the overview.
	 */
	void updateDeviceBackupOverView(int userId, String node, int batchId,
			DeviceBackupOverView bkpOverview);
	
	void deleteAllDeletedBackupFiles(int deletionStartIntervalDays);
	
	void saveBlackListUser(int userId, BlackListUser backlistedUser);
	
	List<BlackListUser> getAllBlackListUsers(int userId);
	
	List<String> getAllBlackListUserNames(int userId);
	
	BlackListUser getBlackListUserbyNameAndLocalHost(int userId,String userName, String localHost);
	
	void deleteBlackListUser(int userId, String userName, String localHost);
	
	List<User> getAllUser(int userId);

	SyncPolicy getSyncpolicyByName(int userId, String syncPolicyName);

	List<FileRevision> getAllSyncFilesToBeDeletedByUserName(int userId, long uploadedDate, String userName);

	BackupFile getSyncFile(int userId, String userName, String localHost, String sourcePath, String createdOn);

	void deleteSyncFile(int userId, String userName, String localHost, String sourcePath, String id);

	void dereferanceSyncTable(int userId, String userName, String localHost, String sourcePath,String id);

	void deleteSharedFileImage(String userName, String string, String id);

	void updateUserSyncOverview(String userName, double size);

	void updateSyncOverview(double size);

	BackupBatch getBackupBatchById(int userId, String bathcId);

	double userSyncStorageLimit(int userId, String userName);
	
	/**
	 * usedFormated is a primitive long, while quota and remaining are boxed Longs that may be
	 * null.
	 */
	void updateStorageUtilized(int userId, String userName, long usedFormated,Long quota, Long remaining);
	
	/**
	 * The counts and size are primitive longs, so zero rather than null means none.
	 */
	void saveChunksAndUpdateStorageForBackup(Cloud cloud, BackupFile backupFile ,String userName, String serverName, 
			  String winPath, boolean icbCheck, Device device,long uploadedFilesCount,long backupSize,FileInfo bkpFileInfo);

	List<User> getAllUsersForPolicy(int userId, String policyName);

	List<Device> getAllDevicesforUser(int userId, String userName);

	List<DriveFileInfo> getDriveFileInfoList();

	String getAccessTokenForODBBackup(int i);

	void deleteBatchFromOdServer(ObjectId batchFileId, String bkpOdServerIP);

	List<BackupBatch> getBatchList(String bkpOdServerIP);

	List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchIDs);

	void saveBackupBatch(int userId, BackupBatch backupBatch);

	void updateDeviceBackupOverView(int userId, DeviceBackupOverView bkpOverview);

	void saveDeviceBackupOverView(int userId, Device node);
	
	/**
	 * Returns a boxed Long that can be null. Unboxing it straight into a long throws
	 * NullPointerException.
	 */
	Long getFirstBackupEndDate(int userId, String nodeUUID, String policyName);

	List<OneDriveBackupPolicy> getPolicyForBluKrypt(int userId);

	void updatePrevDeviceDeltaToken(int activeUserId, String nodeuuid);

	void updateBatchStatusInOdServer(ObjectId batchFileId, String bkpOdServerIP);

	void deleteEventHubForDeviceUUID(int activeUserId, String nodeUUID, String provisioningUserName);

	/**
	 * totalMatchedContent is a long while totalUnMatchedContent is a double. Keep the order,
	 * because swapping them changes which widening applies.
	 */
	void updateDailySyncOverView(int activeUserId, long totalMatchedContent,
			double totalUnMatchedContent);

	boolean checkBackupFileExistForUserByName(String user);

	BackupPolicy getBackupPolicy(int activeUserId, String policyName);

	SyncPolicy getSyncPolicy(int activeUserId, String string);

	/**
	 * Overloaded: this one takes an ObjectId plus a String batchId and an int count. The other
	 * takes a String batchFileId, an int previousCount and a boxed Long size that may be null.
	 */
	void updateBackupBatch(int activeUserId, ObjectId batchFileId, String batchId, int successCount);

	void updateBackupBatch(int activeUserId, String batchFileId, int previousCount, Long backedUpSize);

	List<String> getUnMappedSyncUsersForOneDrive(int activeUserId);

	List<FailedFileInfo> getSyncFailedFiles(int activeUserId, String nodeUUID);

	boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud);

	void deleteSyncFailedFile(int activeUserId, String fileId);

	void saveSyncFailedFile(int activeUserId, FileInfo fileInfo);
	
	/**
	 * successCount and backupSize are longs, even though batchId is an int.
	 */
	void updateUplodedFilesInBackupOverView(int userId, String nodeUUID, int batchId, long successCount,
			long backupSize);

	boolean isUserO365StorageLimitReached(int userId, double storageLimitPercentage, String userName, String localHost);

	boolean isFileUploadedToday(String nodeUUID);

	void saveAudit(int userId, AuditHistory auditHistory);

}
