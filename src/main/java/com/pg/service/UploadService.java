/*
 * Declares the backup upload operations over FileInfo records: saving, reading and updating file
 * info, uploading to the cloud, moving failed files and restoring queues, plus backup-file lookups
 * and removals. More than half of the methods select their store with a cloudName String, and the
 * rest use an int cloudId, a Cloud or neither. Only checkOdbFolders declares checked exceptions.
 */
package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.bson.types.ObjectId;

/**
 * Interface for backing up files to the PG Server
 * 
 *
 */
public interface UploadService {
  /**
   * Saving FileInfo Object to Database
   */
  boolean saveFileInfo(String cloudName, String userName, FileInfo fileInfo);
  
  /**
   * getBackupFile and deleteBackupFile take the same four Strings in the same order: userName,
   * cloudName, backupId, gatewayName.
   */
  BackupFile getBackupFile(String userName,String cloudName,String backupId,String gatewayName);
  
  void deleteBackupFile(String userName,String cloudName,String backupId,String gatewayName);
  
  public String getOneDriveAccessToken(PciAuthorizationTokenElement tokenElement);
  /**
   * Get file information from Thread Files Database 
   */
  FileInfo getFileInfo(String cloudName,String userName,String gatewayName,String dedupifiedBackupId);
  
  /**
   * Get file information from DeltaFiles Database 
   */
  FileInfo getBackupFileInfo(String cloudName,String userName,String gatewayName,String dedupifiedBackupId);
  
  /**
   * Unlike saveFileInfo, this takes gatewayName where saveFileInfo takes userName.
   */
  boolean saveFileInfoForSync(String cloudName, String gatewayName, FileInfo fileInfo);
  /**
   *  Delete files from thread folder after uploading to cloud
   */
  public void deleteUploadedFiles(FileInfo fileInfo, String cloudName);
  
  public boolean uploadAllFilesToCloud(String cloudName,FileInfo fileInfo,Cloud cloud, RateLimiter rateLimiter);
  
  /**
   * id is a String here, while deleteFileInfoFromReBackup and removeBackupFromTempDb take an
   * ObjectId for the backup.
   */
  FileInfo getFileFromPG(String userName,String cloudName,String id,boolean sync);

  public void updateFileInfo(String cloudName, String gatewayName,
      FileInfo fileInfo);

  public void moveFailedFilesToBkpQueue(String cloudName, FileInfo fileInfo);

  /**
   * restoreQueue, restoreFailedFiles and restoreSyncFailedFiles all take (FileInfo, Cloud) and
   * return boolean, so the compiler will not flag a call to the wrong one.
   */
  public boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

  boolean deleteFileInfoFromReBackup(String cloudName, ObjectId backupId);

  public List<FileInfo> getFilesForUpload(String cloudName);

  public List<FileInfo> getFaileFilesForReUpload(String cloudName);

  public boolean restoreFailedFiles(FileInfo fileInfo, Cloud cloud);
  void removeSyncFile(int cloudId, String syncRevisionId, String consolidatedImageId);

  public void removeBackupFile(int cloudId, String backupId, String destCollection);

  public void updateUploadedChunks(String cloudName,
      Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo);

  public void saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId);

  public void removeFileInfoForAlreadyExists(String driveFileInfoId);

  /**
   * UtilService declares a three-argument form of this method that adds a bkpFolderStatus boolean.
   */
  public void removeBackupFromTempDb(Cloud cloud, ObjectId backupId);

  boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud);
  BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device);
  void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device);
  /**
   * Returns a StringBuilder and takes one as result, whereas the other checkOdbFolders methods
   * return a String and take a Map of folders.
   */
  public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder result)
			throws ClientProtocolException, IOException ;
 
}
