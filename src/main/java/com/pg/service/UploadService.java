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
  boolean saveFileInfo(String systemName, String folderName, FileInfo fileInfo);
  
  BackupFile getBackupFile(String systemName,String folderName,String sourcePath,String fileName);
  
  void deleteBackupFile(String systemName,String folderName,String sourcePath,String backupId);
  
  public String getOneDriveAccessToken(PciAuthorizationTokenElement tokenElement);
  /**
   * Get file information from Thread Files Database 
   */
  FileInfo getFileInfo(String userId,String folderName,String systemName,String sourcePath);
  
  /**
   * Get file information from DeltaFiles Database 
   */
  FileInfo getBackupFileInfo(String userId,String folderName,String systemName,String sourcePath);
  
  boolean saveFileInfoForSync(String policyName, String folderName, FileInfo fileInfo);
  /**
   *  Delete files from thread folder after uploading to cloud
   */
  public void deleteUploadedFiles(FileInfo fileInfoObj, String fullBkpFolderStatus);
  
  public boolean uploadAllFilesToCloud(String userName,FileInfo fileInfo,Cloud cloud, RateLimiter rateLimiter);
  
  FileInfo getFileFromPG(String systemName,String folderName,String sourcePath,boolean fullBkpFolderStatus);

  public void updateFileInfo(String systemName, String folderName,
      FileInfo fileInfo);

  public void moveFailedFilesToBkpQueue(String node, FileInfo fileRef);

  public boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

  /**
   * The first parameter, named fileInfo, is a String, not a FileInfo.
   */
  boolean deleteFileInfoFromReBackup(String fileInfo, ObjectId fileId);

  public List<FileInfo> getFilesForUpload(String systemName);

  public List<FileInfo> getFaileFilesForReUpload(String systemName);

  public boolean restoreFailedFiles(FileInfo fileRef, Cloud cloud);
  void removeSyncFile(int userId, String node, String syncPolicyName);

  public void removeBackupFile(int userId, String systemName, String folderName);

  public void updateUploadedChunks(String systemName,
      Map<String, ChunkFile> chunkFileMap, FileInfo fileInfo);

  public void saveFileInfoForODB(String systemName, String policyName, FileInfo fileInfo, String sourcePath);

  public void removeFileInfoForAlreadyExists(String systemName);

  /**
   * UtilService has a removeBackupFromTempDb with an extra bkpFolderStatus flag, so check which
   * interface a call goes through.
   */
  public void removeBackupFromTempDb(Cloud cloud, ObjectId fileId);

  boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud);
  /**
   * parseInt and object are plain int and ObjectId parameters.
   */
  BackUpImage getBkpFileByIdAndDevice(int parseInt, ObjectId object, Device node);
  void saveImageToBackUp(int userId, BackUpImage imageFile, Device nodeSystem);
  /**
   * Takes and returns a StringBuilder and declares checked HTTP and I/O exceptions that callers
   * must handle.
   */
  public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder policyName)
			throws ClientProtocolException, IOException ;
 
}
