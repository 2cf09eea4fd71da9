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
  boolean uploadToCloud(String provider, String identity, String passKey, String endpointUrl,
      String containerName, File file, String directoryName, boolean isSync, Cloud cloud);

  /**
   * Download Files
   */
  BufferedInputStream downloadFile(Cloud cloud, String restorePathDir, String fileNameToDownload,
      String userName, String deviceUUID, String containerName, ChunkFile chunkFile,
      boolean isSync, BackupFile backupFile, FileStatusElement fileStatusElement,String folderName,ChunkDetail chunkDetail);


  /**
   * Delete file from destination server
   */
  FileStatusElement deleteFromCloud(Cloud cloud, String containerName, String fileName,
      String userName, boolean isSync, ChunkDetail chunkDetail);
  
  
  public void deleteFile(Cloud cloud, BackupFile backupFile);

  public int getCountOfFilesInFolder(Cloud cloud, String cloudStoragePath, String deviceUUID, String userName);

  /**
   * Overload of the boolean uploadToCloud above, told apart by its parameter list. It returns a
   * status element and takes a Guava RateLimiter from the caller, so one limiter can pace several
   * uploads.
   */
  public FileStatusElement uploadToCloud(Cloud cloud, String containerName, File encryptedFile, String userName, boolean isSync,
      String lastStoragePathForSameFile, RateLimiter rateLimiter, BackupFile backupFile, String gatewayName);


  /**
   * Declares checked HTTP and I/O exceptions that callers must handle. response is passed as the
   * caller's own StringBuilder, so any change made to it is visible to the caller.
   */
  public String checkOdbFolders(Cloud cloud, String userName, String odbLoginId, Map<String, Long> foldersMap,
		  StringBuilder response)throws ClientProtocolException, IOException;
}
