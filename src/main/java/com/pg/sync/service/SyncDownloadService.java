package com.pg.sync.service;

import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadTO;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Service to restore sync files from cloud
 */
public interface SyncDownloadService {

    /**
     * restore sync files from cloud
     */
    void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName,
                               HttpServletResponse response, int threadCount, long totalsize, long restoredSize,
                               Map<String, Long> restoredMap, List<FileElement> chunkList);

    /**
     * as backend delete/restore sync files from cloud
     */
    DownloadTO restoreFile(Cloud cloud, String cloudName, String userName, String backupDate, String revision,
                           String destFolder, String preserveHierarchy, String machineName, String location,
                           boolean restoreAll);

    /**
     * handle sync files download
     */
    DownloadTO restoreFileForPortal(Cloud cloud, String empId, String userName, String fileId,
                                    String parentFolderId, String destFolder, String preserveHierarchy,
                                    String resourceType, String folderId, boolean restoreAll, HttpServletResponse response,
                                    String restoreParam);

    /**
     * download sync file from pg for front end
     */
    void downloadFileFromPGForPortal(String fileId, HttpServletResponse response, FileInfo fileInfo, String destFolder);

    /**
     * download file from cloud
     */
    boolean downloadFileFromCloudForPortal(Cloud cloud, String cloudName, String userName, BackupFile backupFile,
                                           List<String> chunkNames, String saltKey, HttpServletResponse response,
                                           boolean isMultiple, boolean isSync);

    /**
     * handle if user want to download zip file
     */
    DownloadTO downloadZipSyncFileForPortal(Cloud cloud, String fileName, String filePath,
                                            String syncRevisionId, String userName, HttpServletResponse response);

}
