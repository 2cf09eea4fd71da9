package com.pg.service.impl;

import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.dao.OptimisticLockingFailureException;

/**
 * Chunk reference counting and folders shared by the backup and the sync upload services. A
 * ChunkDetail is found by md5 within the dedup scope; a save that loses an optimistic-lock race is
 * retried on a fresh read, up to PCHelperConstant.getMaxRetryForChunkUpdate() times.
 */
public abstract class BaseUploadService {

	private static Logger logger = LoggerFactory.getLogger(BaseUploadService.class);

	/**
	 * Records a chunk just uploaded: its ChunkDetail (created when missing) takes one more
	 * reference and now points at this copy (cloud chunk name, storage path, container, user).
	 * chunkSizeKB is its size in the cloud.
	 */
	protected void updateRefChunks(ChunkFile chunkRef, String backupId, ExternalStorageBackupFileDao dao,
			String containerName, String dedupType, String userName, boolean isFullBackup, boolean isRebackupFile,
			String deviceUUID, Cloud cloud, long chunkSizeKB, String gatewayName) {
		for (int count = 1;; count++) {
			try {
				ChunkDetail chunkDetail = getChunkDetail(dao, chunkRef.getMd5(), dedupType, userName);
				if (chunkDetail == null) {
					chunkDetail = new ChunkDetail();
				}
				BeanUtils.copyProperties(chunkRef, chunkDetail, "id", "version");
				chunkDetail.setCloudChunkName(chunkRef.getFileName());
				chunkDetail.setContainerName(containerName);
				chunkDetail.setUserName(userName);
				chunkDetail.setDeviceUUID(deviceUUID);
				chunkDetail.setGatewayName(gatewayName);
				chunkDetail.setSize(chunkSizeKB);
				chunkDetail.setRefCount(chunkDetail.getRefCount() + 1);
				dao.saveChunkDetail(cloud.getCloudId(), chunkDetail);
				logger.debug(backupId + " chunk reference added " + chunkDetail.getCloudChunkName());
				return;
			} catch (OptimisticLockingFailureException e) {
				if (!retry(count, chunkRef)) {
					return;
				}
			}
		}
	}

	/**
	 * Gives back the reference a chunk of a file whose upload failed had taken.
	 */
	protected void updateChunksRefForFailedChunks(ChunkFile chunkRef, ExternalStorageBackupFileDao dao,
			String containerName, String dedupType, String userName, boolean isFullBackup, boolean isRebackupFile,
			String deviceUUID) {
		for (int count = 1;; count++) {
			try {
				ChunkDetail chunkDetail = getChunkDetail(dao, chunkRef.getMd5(), dedupType, userName);
				if (chunkDetail == null || chunkDetail.getRefCount() <= 0) {
					return;
				}
				chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
				dao.saveChunkDetail(1, chunkDetail);
				logger.debug(" chunk reference released " + chunkDetail.getCloudChunkName());
				return;
			} catch (OptimisticLockingFailureException e) {
				if (!retry(count, chunkRef)) {
					return;
				}
			}
		}
	}

	/**
	 * Creates pathname/encrypted and pathname/chunk with their parents.
	 */
	protected void createFoldersForUpload(String pathname) {
		new File(pathname, "encrypted").mkdirs();
		new File(pathname, "chunk").mkdirs();
	}

	private ChunkDetail getChunkDetail(ExternalStorageBackupFileDao dao, String md5, String dedupType, String userName) {
		ChunkDetail chunkDetail = dao.getChunkDetailForMd5(1, md5, dedupType, userName, true, false);
		if (chunkDetail == null) {
			chunkDetail = dao.getChunkDetailForMd5(1, md5, dedupType, userName, true, true);
		}
		return chunkDetail;
	}

	private boolean retry(int count, ChunkFile chunkRef) {
		logger.debug(count + " chunk detail changed meanwhile, retry ..." + chunkRef.getMd5());
		if (count >= PCHelperConstant.getMaxRetryForChunkUpdate()) {
			logger.error("Unable to update chunk reference of " + chunkRef.getFileName());
			return false;
		}
		return true;
	}
}
