package com.pg.sync.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.FileRevision;
import com.pg.domain.FileInfo;
import com.pg.element.SyncFileElement;
import com.pg.exception.BaseException;

import java.util.List;

/**
 * Service to handle upload of sync files
 */
public interface SyncUploadService {

    /**
     * method to upload files which are uploaded to local storage to bucket
     */
    boolean uploadAllSyncFilesToLocalStorage(String cloudName, FileInfo fileInfo, String deviceId);

    /**
     * Method to get thread count eligible for uploading file to bucket
     */
    long getThreadSize(String cloudName);

    /**
     * Method to delete files from local storage after uploading to bucket
     */
    void deleteUploadedFiles(FileInfo fileInfo, String cloudName, String userName);

    /**
     * Method to handle upload of files
     */
    FileRevision insertSyncEntryForFile(int cloudId, String cloudName, Cloud cloud,
                                        SyncFileElement syncFileElement, int miniCloudId, String deviceUUID, boolean isCompressed)
            throws BaseException;

    /**
     * Method to get byte size of chunks for user(PC/Laptop)
     */
    int[] getChunkSizeForSyncUser(int cloudId, String cloudName, String deviceName);

    /**
     * Method to get list sync files which are failed in mongodb queue
     * to reuload to bucket
     */
    List<FileInfo> getSyncFailFilesForReUpload(String cloudName);

    /**
     * Method to restore sync fail files
     */
    boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud);

}
