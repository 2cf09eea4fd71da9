/*
 * Declares what a storage back end offers to cloud backup: an asynchronous upload notification
 * that completes with an UploadStatus, listing and deleting backup batches per cloud and policy,
 * and listing or removing drive items.
 */
package com.zallavia.cloudbackup;

import com.zallavia.pcbd.domain.BackupBatch;
import com.pg.domain.DriveFileInfo;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bson.types.ObjectId;

public interface CloudBackupStorageBridge {
	public CompletableFuture<UploadStatus> notifyService(Map<String, ? super Object> headers, InputStream data);

	public List<DriveFileInfo> getDriveFileInfoList(int cloudId);

	public void deleteBatchFromOdServer(ObjectId batchId, String policyName);

	public List<BackupBatch> getBatchList(int cloudId, String policyName);

	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int cloudId, String batchId);

	public void removeDriveItem(String driveItemId);

}
