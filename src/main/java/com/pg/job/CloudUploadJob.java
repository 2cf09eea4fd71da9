package com.pg.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import com.google.common.util.concurrent.RateLimiter;
import com.pg.domain.FileInfo;
import com.pg.domain.JobConfig;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;
import com.pg.sync.service.SyncUploadService;
import com.zallavia.pcbd.domain.Cloud;

/**
 * The push to the clouds, scheduled in applicationContext.xml: takes the files queued on this
 * gateway, device by device, and hands each to the cloud upload (sync files to the sync upload), on
 * as many threads and at the rate the job config gives (else noOfJobThreads, no rate limit); nothing
 * while stopJobsEnabled is true. A file that fails waits in the failed queue until
 * requeueFailedFiles puts it back. isJobRunning is true from the start; false at shutdown stops the
 * uploads between chunks.
 */
public class CloudUploadJob {

	private static Logger logger = LoggerFactory.getLogger(CloudUploadJob.class);
	private static final String IS_JOB_RUNNING = "isJobRunning";

	@Autowired
	private UploadService uploadService;
	@Autowired
	private SyncCloudUploadService syncCloudUploadService;
	@Autowired
	private SyncUploadService syncUploadService;
	@Autowired
	private UtilService utilService;

	public void start() {
		MemoryStore.add(IS_JOB_RUNNING, true);
	}

	public void stop() {
		MemoryStore.add(IS_JOB_RUNNING, false);
	}

	public void uploadQueuedFiles() throws InterruptedException {
		if (PCHelperConstant.isJobsStopEnabled()) {
			return;
		}
		Cloud cloud = utilService.getCloud(1);
		String cloudName = cloud.getCloudName();
		JobConfig jobConfig = (JobConfig) PCHelperConstant.getJobConfig();
		int threads = jobConfig != null && jobConfig.getThreadCount() > 0 ? jobConfig.getThreadCount()
				: PCHelperConstant.getJobThreadLimit();
		RateLimiter rateLimiter = jobConfig != null && jobConfig.getUploadRateKB() > 0
				? RateLimiter.create(jobConfig.getUploadRateKB()) : null;
		Map<String, List<Runnable>> byDevice = new LinkedHashMap<>();
		for (FileInfo fileInfo : uploadService.getFilesForUpload(cloudName)) {
			byDevice.computeIfAbsent(fileInfo.getDeviceUUID(), k -> new ArrayList<>()).add(() -> {
				if (!uploadService.uploadAllFilesToCloud(cloudName, fileInfo, cloud, rateLimiter)) {
					uploadService.restoreFailedFiles(fileInfo, cloud);
				}
			});
		}
		for (FileInfo fileInfo : syncCloudUploadService.getFilesForUpload(cloudName)) {
			byDevice.computeIfAbsent(fileInfo.getDeviceUUID(), k -> new ArrayList<>()).add(() -> {
				if (syncCloudUploadService.uploadAllSyncFilesToCloud(cloudName, fileInfo, fileInfo.getGatewayName(), cloud)) {
					syncCloudUploadService.deleteUploadedFiles(fileInfo, cloudName);
				} else {
					uploadService.restoreSyncFailedFiles(fileInfo, cloud);
				}
			});
		}
		List<Callable<Object>> devices = new ArrayList<>();
		for (List<Runnable> files : byDevice.values()) {
			devices.add(Executors.callable(() -> {
				for (Runnable file : files) {
					try {
						file.run();
					} catch (RuntimeException e) {
						logger.error("Cloud upload failed: " + e);
					}
				}
			}));
		}
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		try {
			pool.invokeAll(devices);
		} finally {
			pool.shutdown();
		}
	}

	public void requeueFailedFiles() {
		String cloudName = utilService.getCloud(1).getCloudName();
		for (FileInfo fileInfo : uploadService.getFaileFilesForReUpload(cloudName)) {
			uploadService.moveFailedFilesToBkpQueue(cloudName, fileInfo);
		}
		for (FileInfo fileInfo : syncUploadService.getSyncFailFilesForReUpload(cloudName)) {
			syncCloudUploadService.moveSyncFailedFilesToBkpQueue(cloudName, fileInfo);
		}
	}
}
