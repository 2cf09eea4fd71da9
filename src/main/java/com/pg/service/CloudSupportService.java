package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * Contract for moving backup data to and from a cloud. Every method takes the Cloud it acts on as
 * an argument.
 */
public interface CloudSupportService {

  /**
   * Uploads files to cloud
   */
  boolean uploadToCloud(String userName, String folderName, String deviceUUID, String sourcePath,
      String cloudPath, File file, String chunkFileMd5, boolean fullBkpFolerStatus, Cloud cloud);

  /**
   * Download Files
   */
  BufferedInputStream downloadFile(Cloud cloud, String folderName, String deviceUUID,
      String fileName, String storageFolderName, String sourcePath, ChunkFile chunkFile,
      boolean fullBkpFolerStatus, BackupFile backupFile, FileStatusElement responseElement,String userName,ChunkDetail chunkDetail);


  /**
   * Delete file from destination server
   */
  FileStatusElement deleteFromCloud(Cloud cloud, String folderName, String localHost,
      String storageFolder, boolean fullBkpFolerStatus, ChunkDetail chunkDetail);
  
  
  public void deleteFile(Cloud cloud, BackupFile file);

  public int getCountOfFilesInFolder(Cloud cloud, String userName, String folderName, String node);

  /**
   * Overload of the boolean uploadToCloud above, told apart by its parameter list. It returns a
   * status element and takes a Guava RateLimiter from the caller, so one limiter can pace several
   * uploads.
   */
  public FileStatusElement uploadToCloud(Cloud cloud, String userName, File file, String fileName, boolean fullBkpFolerStatus,
      String sourcePath, RateLimiter rateLimiter, BackupFile bkpImage, String node);


  /**
   * Declares checked HTTP and I/O exceptions that callers must handle. policyName is passed as the
   * caller's own StringBuilder, so any change made to it is visible to the caller.
   */
  public String checkOdbFolders(Cloud cloud, String userName, String node, Map<String, Long> folderSize,
		  StringBuilder policyName)throws ClientProtocolException, IOException;
}
