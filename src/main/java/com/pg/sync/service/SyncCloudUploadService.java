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
    public boolean uploadAllSyncFilesToCloud(String companyName, FileInfo fileInfo, String deviceId, Cloud cloud);

    /**
     * return thread count eligible for upload for machine
     */
    long getThreadSize(String companyName);

    /**
     * delete uploaded files from pg
     */
    void deleteUploadedFiles(FileInfo fileInfo, String companyName, String userName);

    /**
     * delete uploaded files from pg
     */
    void deleteUploadedFiles(FileInfo fileInfo, String companyName);

    /**
     * get files which are uploaded to pg
     */
    List<FileInfo> getFilesForUpload(String companyName);

    /**
     * Method to delete file from cloud.
     */
    void deleteFile(Cloud cloud, BackupFile backupFile);

    /**
     * get fileInfo from pg by file path
     */
    FileInfo getFileFromPG(String filePath, String companyName, boolean forMeta);

    /**
     * Method to find is sync file is exist for particular user with revision #
     */
    boolean isRevisionExistforConsId(int consId, ObjectId revisionId);

    /**
     * get consolidating image
     */
    ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int consId, String fileName, String devicePath,
                                                                  String companyName);

    /**
     * remove backup from temp db
     */
    void removeBackupFromTempDb(Cloud cloud, ObjectId backupId);

    /**
     * To Move Sync Failed fiels to Backup Queue
     */
    void moveSyncFailedFilesToBkpQueue(String companyName, FileInfo fileInfo);

}
