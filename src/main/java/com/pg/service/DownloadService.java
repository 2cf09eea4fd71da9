package com.pg.service;

import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Interface for CLoud Download Service 
 *
 */
public interface DownloadService {
  
  public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement pciAuthList, String userName, String folderName,
      String deviceUUID, String fileName, String sourcePath, String cloudTargetPath, boolean encryption);

  /**
   * Count of files to be rstored from cloud
   */
  long countOfFilesToDownload(int userId, RestoreElement restoreElement, String deviceUUID);
  /**
   * Restore files from Cloud
   */
  long restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String deviceUUID,
      HttpServletResponse response, int userId, long cpuUtilizationCount,
      long inferenceCountOfBkpToCloud, Map<String, Long> folderSize, boolean encryption,
      String encryptionKey);

  /**
   * Unlike restoreFilesFromCloud, this takes encryptionKey before encryption and adds a trailing
   * path. Keep the order per method; the two types differ, so a swapped pair fails to compile.
   */
  public long restoreFilesFromCloudNew(Cloud cloud, RestoreElement restoreElement, String deviceUUID,
      HttpServletResponse response, int userId, long cpuUtilizationCount,
      long inferenceCountOfBkpToCloud, Map<String, Long> folderSize, String encryptionKey,
      boolean encryption, String path);

  DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFile, Cloud cloud,
      String folderName, HttpServletResponse response, String username);

  /**
   * currentCloud is typed ChunkDetail, not Cloud.
   */
  File getDecryptedFileForPortal(String folderName, String deviceUUID, String fileName, String path,
      BufferedInputStream fileData, String encryptionKey, String envKey, ChunkFile chunkFile,
      int userId, ChunkDetail currentCloud);

  DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFile, Cloud cloud,
      HttpServletResponse response, String folderName);
}
