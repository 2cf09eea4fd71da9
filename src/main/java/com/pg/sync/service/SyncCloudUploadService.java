package com.pg.sync.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Service for sync file to upload to cloud
 */
public interface SyncCloudUploadService {

    /**
     * upload all files which are not found at bucket for to pg
     */
    public boolean uploadAllSyncFilesToCloud(String cloudName, FileInfo fileInfo, String gatewayName, Cloud cloud);

    /**
     * return thread count eligible for upload for machine
     */
    long getThreadSize(String cloudName);

    /**
     * delete uploaded files from pg
     */
    void deleteUploadedFiles(FileInfo fileInfo, String cloudName, String gatewayName);

    /**
     * delete uploaded files from pg
     */
    void deleteUploadedFiles(FileInfo fileInfo, String cloudName);

    /**
     * get files which are uploaded to pg
     */
    List<FileInfo> getFilesForUpload(String cloudName);

    /**
     * Method to delete file from cloud.
     */
    void deleteFile(Cloud cloud, BackupFile backupFile);

    /**
     * get fileInfo from pg by file path
     */
    FileInfo getFileFromPG(String cloudName, String id, boolean sync);

    /**
     * Method to find is sync file is exist for particular user with revision #
     */
    boolean isRevisionExistforConsId(int cloudId, ObjectId consolidatedImageId);

    /**
     * get consolidating image
     */
    ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int cloudId, String fileName, String devicePath,
                                                                  String userName);

    /**
     * remove backup from temp db
     */
    void removeBackupFromTempDb(Cloud cloud, ObjectId backupId);

    /**
     * To Move Sync Failed fiels to Backup Queue
     */
    void moveSyncFailedFilesToBkpQueue(String cloudName, FileInfo fileInfo);

}
