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
  
  public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement tokenElement, String fileName, String folderPath,
      String saltKey, String deviceUUID, String backupId, String gatewayName, boolean isExternalDownload);

  /**
   * Count of files to be rstored from cloud
   */
  long countOfFilesToDownload(int cloudId, RestoreElement restoreElement, String userName);
  /**
   * Restore files from Cloud
   */
  long restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName,
      HttpServletResponse response, int skipValue, long totalCount,
      long downloadedCount, Map<String, Long> fileVersionMap, boolean isEncodedEnabled,
      String serverModifiedTime);

  /**
   * Unlike restoreFilesFromCloud, this takes isImmediateFolderLevel before isEncodedEnabled.
   * Keep the order per method; the two types differ, so a swapped pair fails to compile.
   */
  public long restoreFilesFromCloudNew(Cloud cloud, RestoreElement restoreElement, String userName,
      HttpServletResponse response, int skipValue, long totalCount,
      long downloadedCount, Map<String, Long> fileVersionMap, String isImmediateFolderLevel,
      boolean isEncodedEnabled, String serverModifiedTime);

  DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
      String cloudName, HttpServletResponse response, String browserType);

  File getDecryptedFileForPortal(String cloudName, String saltKey, String deviceUUID, String fileName,
      BufferedInputStream inputStream, String userName, String decryptPath, ChunkFile chunkFile,
      int cloudId, ChunkDetail chunkDetail);

  DownloadTO downloadBackupFolderForPortal(DownloadFileTO downloadFileTO, Cloud cloud,
      HttpServletResponse response, String browserType);
}
