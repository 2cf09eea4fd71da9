/*
 * Runs the backup upload loop as a singleton: it claims pending backup batches from a shared list,
 * uploads each batch's files one at a time through the upload bridge, and keeps the stored batch
 * record and the device's backup overview in step. run builds a fixed thread pool, loads the batch
 * list, starts a timer that drains finished jobs, and submits one job per thread. Each job claims
 * a batch under a lock, processes it, waits 10 s and submits its own successor. processMessage
 * checks for a storage limit and for a stop or pause code before each file, then marks the batch
 * completed, aborted, stopped or paused. initialize must be called before run, and shutdown sets a
 * volatile flag that ends the jobs and the timer.
 */
package com.zallavia.cloudbackup;

import com.zallavia.cloucontroller.channel.BackupChannel;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.OneDriveBackupPolicy;
import com.pg.domain.DriveFileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.UtilService;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jms.TextMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public enum StorageService {

	/**
	 * The only constant, so every caller shares one instance and all the instance fields below,
	 * across all pool threads.
	 */
	GETINST;

	/**
	 * Job type written to each new batch record; updateBackupOverview changes the overview only
	 * for this type.
	 */
	private static final String BACKUP = "BACKUP";

	/**
	 * Compared case-insensitively with the stored batch status to decide whether the overview
	 * records a successful backup.
	 */
	private static final String COMPLETED = "COMPLETED";

	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";

	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";

	/**
	 * Status written by startBackupBatch when a batch record is saved at the start of processing.
	 */
	private static final String STARTED = "STARTED";

	/** The logger. */
	final static Logger logger = LoggerFactory.getLogger(StorageService.class);

	// Container for Messages
	private ConcurrentLinkedQueue<TextMessage> messageQueue = new ConcurrentLinkedQueue<TextMessage>();

	// Channel to Upload/Download Data
	BackupChannel channel;

	/**
	 * Lists batches and file entries, uploads one file per notifyService call, and removes entries
	 * and batches; set by initialize.
	 */
	CloudBackupStorageBridge uploadService;
	
	/**
	 * Reads and writes stored batches, devices and overviews, and checks the user storage limit;
	 * run dereferences it at once, so initialize must come first.
	 */
	UtilService utilServiceObj;

	// Flag to Stop Processing
	volatile boolean shutdown = false;

	/**
	 * A stored batch carrying this code makes processMessage stop: after the loop every entry is
	 * removed, the batch is deleted remotely and it is marked ABORTED.
	 */
	private final static String STOP_BACKUP_ERROR_CODE = "1207";

	/**
	 * A stored batch carrying this code makes processMessage pause: entries are kept, the remote
	 * batch status is updated and the batch is marked PAUSED.
	 */
	private final static String PAUSE_BACKUP_ERROR_CODE = "1992";

	final static String BASE_FOLDER = "Files/";

	private Set<String> fileUnderProcess = new HashSet<>();

	/**
	 * Created lazily once, together with backupTimer, by checkThreadStatusAndStartUpload; the task
	 * cancels the timer itself once shutdown is set.
	 */
	private TimerTask backupTimerTask = null;

	private Timer backupTimer = null;

	private static List<DriveFileInfo> driveFileInfoList1 = null;

	/**
	 * Ids of batches a job has claimed. Adds happen under the lock of the claiming method, but
	 * removals come from any job without it, hence a concurrent set.
	 */
	private Set<String> batchUnderProcess = ConcurrentHashMap.newKeySet();

	/**
	 * Static queue of pending batches, filled by getBatchFromList and consumed from the head by
	 * the synchronized claiming method.
	 */
	private static List<BackupBatch> batchList = null;
	/**
	 * Stores the services used for uploading.
	 */
	public boolean initialize(CloudBackupStorageBridge uploadService, UtilService utilService) {

		// Only stores the two services; nothing is started here, and the return value reflects
		// whether the assignments ran.
		try {
			logger.debug("Storage service!");
			this.uploadService = uploadService;
			this.utilServiceObj = utilService;	
			logger.info("response handler started");
			return true;
		} catch (Exception e) {
			logger.error("Failed to start the consumer! " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Returns once the jobs are submitted; the pool threads and the timer keep working after it
	 * returns. Only the cloud with id 1 is handled.
	 */
	public void run() {
		logger.debug("Storage service has started running! - " + Thread.currentThread().getName());
	
		logger.debug("...inside while loop check... ");
		// Cloud id 1 is fixed here, and the claiming method also reloads batches for cloud id 1.
		Cloud cloud = utilServiceObj.getCloud(1);

		ExecutorService executor = null;
		try {
			long threadSize =  utilServiceObj.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
			if (threadSize == 0) {
				threadSize = PCHelperConstant.getThreadLimit();
			}

			threadSize = 4l;
			 
		 

			logger.debug(" threads val........" + threadSize);
			int threadSizeVal = (int) threadSize;
			 
			// Each job submits its successor before finishing, so the number of live jobs stays at
			// the number submitted in the loop below.
			executor = Executors.newFixedThreadPool(threadSizeVal);
			  // Initial fill of the shared list. getBatchFromList appends into that same static
			  // list and returns it, so this assignment keeps the reference.
			  batchList = getBatchFromList(cloud.getCloudId());			  
			  // Wraps the executor so that futures of finished jobs queue up for the timer task to
			  // take.
			  CompletionService<String>  pool = new ExecutorCompletionService<String>(executor);
			 // The timer starts before any job is submitted; its first take() just blocks until
			 // the first job ends.
			 checkThreadStatusAndStartUpload(cloud,executor,pool);
			 
			 // One self-resubmitting job per pool thread.
			 for (int i = 0; i < threadSizeVal; i++) {			 	
				 logger.debug("Creating thread for first time>>>>>>>>> i value::"+i);
			 		callUploadFiles(cloud,executor,pool);
	              
			 }
			 
			    
	            logger.debug(" exit upload part..........");

		} catch (Exception e) {
			// Failures while reading settings, building the pool or loading batches end run here;
			// jobs already submitted keep going.
			e.printStackTrace();
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}
		logger.debug("Done!");
	}

	 /**
	  * Submits uploadFiles as a Runnable with "" as its result, so every completed future yields
	  * "" when the timer takes it.
	  */
	 private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {   
		        logger.debug("Files to backup ............... :");
		         Runnable uploadJob =  () -> {
		        	 uploadFiles(cloud,executor,pool);
		        	 };
		        	 pool.submit(uploadJob,"");
	}

	 /**
	  * One cycle of a worker: claim a batch, process it, release its id, wait 10 s and submit the
	  * next cycle. When shutdown is set it shuts the executor down and submits no successor; a
	  * batch already in processMessage is finished first, since that method never reads the flag.
	  */
	 private void uploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		 if (shutdown) {
			 executor.shutdown();
			 return;
		 }
		 logger.debug("....inside while loop..........");
		 BackupBatch backupBatch = null;
			try {										
				// May block for about 17 s when the list is empty and then returns null, in which
				// case this cycle does nothing but wait.
				backupBatch  = getBackupBatchFromOneDriveServer();
				 
				if(backupBatch!=null) {
				processMessage(backupBatch,cloud);
				// Logged at error level even though this is the normal completion path.
				logger.error(backupBatch.getId() + " %%%%%%% upload completed for file ...."+backupBatch.getUserName());
			 //Done with this, can continue with next job.
				}
				logger.debug("Thread ready for next File .... ");
			} catch (Exception e) {
				logger.error("exception inside storageservice .... " + e.getMessage());
				logger.trace("exception inside storageservice ...." + e);
			}
			// Releases the claim even when processMessage threw, so a failed batch can be claimed
			// again; processMessage also removes the id on its own end paths, and removing twice
			// from a set is harmless.
			if(backupBatch!=null && backupBatch.getId() !=null) {
			batchUnderProcess.remove(backupBatch.getId().toString());
			}
			 logger.error("no files to upload so wait and then retry>>>>");
			    try {
					// A fixed 10 s pause after every cycle, whether or not a batch was found.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				 
				}
			// Submits a new task instead of looping, so this task completes and its future reaches
			// the completion queue that the timer drains.
			callUploadFiles(cloud,executor,pool);
		
	}

	/**
	 * Uploads every file entry of one batch in order on the calling pool thread, updating stored
	 * progress after each item, then records the outcome. Before each file it stops with code 449
	 * if the user storage limit is reached, or with the stop or pause code found on the stored
	 * batch. A batch with no entries is completed directly, and the START_BACKUP event for the
	 * device is deleted on every path.
	 */
	public void processMessage(BackupBatch backupBatch, Cloud cloudval) { 
		String policyName = backupBatch.getOdbPolicyName();
		// Entries are read for cloud id 1; the helper turns a null or empty result into an empty
		// list, so the null check below only normalises.
		List<DriveFileInfo> fileInfoList = getDriveFileInfoFromListForBatchId(1, backupBatch.getId().toString());

		if (CollectionUtils.isEmpty(fileInfoList)) {
			fileInfoList = new ArrayList<DriveFileInfo>();

			logger.debug("...no files to backup....");
		} 
		sleep3();		
		// Stored record of an earlier run of this batch. Its uploadedFiles string "done/total"
		// supplies the starting count, e.g. "12/40" gives 12.
		BackupBatch pbBkpBatch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
		logger.debug(backupBatch.getId().toString() + ".. files to process for id..... " + fileInfoList.size());	 
		
		int uploadedFiles = 0;
		// Read only when the stored record has files; a malformed string leaves the count at 0 and
		// processing goes on.
		if (pbBkpBatch != null && pbBkpBatch.getNoOfFiles() > 0) {
			String uploadedFilesBatch = pbBkpBatch.getUploadedFiles();

			String[] parts = uploadedFilesBatch.split("/");

			try {
				uploadedFiles = Integer.parseInt(parts[0]);
			} catch (Exception e) {
				logger.trace("Exception  :" + e);
				logger.error("Exception  :" + e.getMessage());
			}
		}

		long totalSizeToUpload =0; 
		// Folders are left out of the total. Sizes are in bytes and are stored in KB by integer
		// division, e.g. 3000 + 2500 = 5500 bytes gives 5.
		for(DriveFileInfo fileInfo : fileInfoList) {
			if(!fileInfo.isFolder()){
				totalSizeToUpload = totalSizeToUpload +  fileInfo.getSize() ;
			}
		}	
		
		logger.debug("....total size to upload .&*&*... " + totalSizeToUpload);
		
		backupBatch.setTotalSizeToUpload(totalSizeToUpload/1024);	
		
		// Saves a fresh record with status STARTED and uploadedFiles such as "12/40", and
		// refreshes the overview.
		startBackupBatch(backupBatch, cloudval, uploadedFiles);

		logger.debug("... woke after 2 mins");

		int errorCode = 0;
		Iterator<DriveFileInfo> iterator = fileInfoList.iterator();
		// Read once, before any file is handled; it supplies the device name for the warning mail
		// and decides whether the first-backup mail is sent.
		DeviceBackupOverView deviceBackupOverView = utilServiceObj.getDeviceBkpOverviewForDeviceUUID(cloudval.getCloudId(), backupBatch.getDeviceUUID());
		while (iterator.hasNext()) {
			DriveFileInfo item = iterator.next();
			
			// Re-read for every item so that a stop or pause set elsewhere is seen before the next
			// file is uploaded.
			pbBkpBatch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
			
			double fileSizeInMb = getFileSizeInMb(item.getSize());
			
			// Checked per file with its size in MB (cloud id 1) before it is uploaded, so the file
			// that would pass the limit is never sent.
			boolean isUserStorageLimitReached = utilServiceObj.isUserO365StorageLimitReached(1, fileSizeInMb,backupBatch.getUserName(),
					backupBatch.getDeviceUUID());
			logger.debug(fileSizeInMb + "....is user Storage limit reached ..." + isUserStorageLimitReached);

			// Sends the limit warning, sets 449 and leaves the loop; the 449 branch after the loop
			// does the cleanup.
			if (isUserStorageLimitReached) {
				sendWarningMail(cloudval.getCloudName(),backupBatch.getUserName(), backupBatch.getOneDriveBackupPolicy().getUserSizeAllowed(),
						deviceBackupOverView == null ? backupBatch.getDeviceName() : deviceBackupOverView.getDeviceName());
				logger.error(backupBatch.getUserName() + ".... User Storage limit reached ..... ");
				errorCode =449;				
				break;
			}
			
			if(pbBkpBatch!=null) {
				logger.debug(pbBkpBatch.getErrorCode() + "...... before processing file ... " + errorCode);
			}

			// errorCode can only be 1207 or 1992 inside this branch, so after the 3 s sleep the
			// loop always ends and the current file is not uploaded.
			if (pbBkpBatch!=null &&StringUtils.isNotEmpty(pbBkpBatch.getErrorCode()) && 
					(pbBkpBatch.getErrorCode().equals(STOP_BACKUP_ERROR_CODE)
					 || pbBkpBatch.getErrorCode().equals(PAUSE_BACKUP_ERROR_CODE))) {
				if (pbBkpBatch.getErrorCode().equals(STOP_BACKUP_ERROR_CODE)) {
					errorCode = Integer.parseInt(STOP_BACKUP_ERROR_CODE);
				} else {
					errorCode = Integer.parseInt(PAUSE_BACKUP_ERROR_CODE);
				}
				logger.debug("...... sleep ... " + errorCode);
				sleep3();
				if (errorCode > 0) {
					break;
				}
				logger.debug(".....batch status current..." + pbBkpBatch.getErrorCode());
			}

			logger.debug(backupBatch.getId().toString() + "...inside while loop after msg ... " + item);
			boolean failed = false;
			try {

				logger.debug("Message started! : " + Thread.currentThread().getName() + " ...  " + item.getItemId() + "....." + item.getOperation());


				// Only items whose operation is "FILE", in any case, and that are not folders are
				// uploaded; other items still go through the bookkeeping below.
				if (item.getOperation().equalsIgnoreCase("FILE")) {
					if (!item.isFolder()) {
						// Keys read by the bridge; messageID carries the item id again.
						Map<String, Object> arguments = new HashedMap();
						arguments.put("itemID", item.getItemId());
						arguments.put("messageID", item.getItemId());
						arguments.put("backupBatchId", item.getBackupBatchId());
						arguments.put("userName", item.getUserName());
						arguments.put("deviceUUID", item.getDeviceUUID());
					 
						logger.debug("$$$$ calculated path is " + item.getItemPath());
						arguments.put("file-path", item.getItemPath());
						arguments.put("file-name", item.getItemName());
						arguments.put("driveFileInfoId", item.getId().toString());
						arguments.put("isFullBackup", item.isFullBackup());
						CompletableFuture<UploadStatus> notifyService = uploadService.notifyService(arguments, null);
						// get() blocks this worker until the upload finishes, so one job uploads
						// one file at a time; an exception from the future lands in the catch and
						// marks the item failed.
						UploadStatus uploadStatus = notifyService.get();
						logger.debug(uploadedFiles + "...............UPPLOAD STATUS ............... " + uploadStatus.getStatus());
						
						// Only status 200 counts as uploaded and raises the running count; any
						// other status marks the item failed.
						if (uploadStatus != null && uploadStatus.getStatus() == 200) {
							uploadedFiles++;
							
						} else {
							logger.debug("..$%$%$%$%.file failed......" + item.getItemName());
							failed = true;
						}
					}
				}
				logger.debug(shutdown + ".... item processed... " + item.getItemName() + "...." + uploadedFiles);

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Failed to handle the message!", e);
				fileUnderProcess.remove(item.getItemId());
				failed = true;
			}

			logger.debug(uploadedFiles + ".... before deleting batchid check..... " + backupBatch.getId());
			// Runs for every item, whether it was uploaded, failed, was skipped as a folder or had
			// another operation. A file that failed adds nothing to the stored progress.
			updateBackupBatch(backupBatch, cloudval, failed ? 0 : 1, failed ? 0L : item.getSize());
			// The entry is removed for every item that reaches this point, failed ones included,
			// so it is not picked up again.
			uploadService.removeDriveItem(item.getId().toString());
			logger.debug(backupBatch.getTotalNoOfFiles() + ".. batch id completed...." + backupBatch.getId());

			// The batch completes here, inside the loop, after its last item. errorCode is still 0
			// on this path, because every break sets it first and leaves the loop before this
			// point.
			if (!iterator.hasNext()) {
				
				uploadService.deleteBatchFromOdServer(backupBatch.getId(), policyName);
				batchUnderProcess.remove(backupBatch.getId().toString());
				updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "COMPLETED", backupBatch.getDeviceUUID(), errorCode);
				logger.debug(backupBatch.getTotalNoOfFiles() + ".. "+"  completed...." + backupBatch.getId());
				// Uses the overview read before the loop, so the mail goes out only when the
				// device had no successful backup before this batch.
				if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())) {
					NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
					notifierEmailBodyElement.setCloudName(cloudval.getCloudName());
					notifierEmailBodyElement.setDeviceName(deviceBackupOverView.getDeviceName());
					notifierEmailBodyElement.setNoOfFilesBackedUp(backupBatch.getTotalNoOfFiles());
					if (!StringUtils.isEmpty(backupBatch.getUploadedSize())) {
						notifierEmailBodyElement
								.setTotalBackupSize(formatFileSize(Long.parseLong(backupBatch.getUploadedSize())));
					} else {
						notifierEmailBodyElement.setTotalBackupSize("0");
					}

					logger.debug("...before mail..." + backupBatch.getTotalNoOfFiles());

					// The re-read stored record, when present, replaces the file count taken from
					// the in-memory batch.
					BackupBatch batch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
					if (batch != null) {
						logger.debug("...before mail batch..." + batch.getTotalNoOfFiles());
						notifierEmailBodyElement.setNoOfFilesBackedUp(batch.getTotalNoOfFiles());
					}
					sendEmail("first-backup-completed", deviceBackupOverView.getUserName(), deviceBackupOverView.getUserName(),deviceBackupOverView.getEmailId(), notifierEmailBodyElement);
				}
			}

		}
		logger.debug("....error code..... " + errorCode);
		// Stop: removes the entries of the whole list, deletes the batch remotely, calls
		// updatePrevDeviceDeltaToken for the device and marks the batch ABORTED with 1207.
		if (errorCode == Integer.parseInt(STOP_BACKUP_ERROR_CODE)) {
			for (DriveFileInfo item : fileInfoList) {
				uploadService.removeDriveItem(item.getId().toString());
			}
			uploadService.deleteBatchFromOdServer(backupBatch.getId(), policyName);
			utilServiceObj.updatePrevDeviceDeltaToken(cloudval.getCloudId(), backupBatch.getDeviceUUID());
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "ABORTED", backupBatch.getDeviceUUID(), errorCode);
			batchUnderProcess.remove(backupBatch.getId().toString());
		}
		
		// Storage limit: the same cleanup as a stop, but the batch is stored as STOPPED with error
		// code 1981, not 449.
		if (errorCode == 449) {
			for (DriveFileInfo item : fileInfoList) {
				uploadService.removeDriveItem(item.getId().toString());
			}
			uploadService.deleteBatchFromOdServer(backupBatch.getId(), policyName);
			utilServiceObj.updatePrevDeviceDeltaToken(cloudval.getCloudId(), backupBatch.getDeviceUUID());
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "STOPPED", backupBatch.getDeviceUUID(), 1981);
			batchUnderProcess.remove(backupBatch.getId().toString());
			logger.debug("....user storage limit reached... ");
		}
		// Pause: unlike a stop, the entries are kept; only the remote batch status is updated and
		// the batch is marked PAUSED.
		if (errorCode == Integer.parseInt(PAUSE_BACKUP_ERROR_CODE)) {
			utilServiceObj.updateBatchStatusInOdServer(backupBatch.getId(), policyName);
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), "PAUSED", backupBatch.getDeviceUUID(),
					errorCode);
			batchUnderProcess.remove(backupBatch.getId().toString());
		}

		logger.debug("........" + backupBatch.getTotalNoOfFiles() + "...." + fileInfoList.size() + "....." + backupBatch.getUploadedFiles());

		// A batch with no entries and no total file count in memory never entered the loop, so it
		// is completed here, with the same first-backup mail check as in the loop.
		if (CollectionUtils.isEmpty(fileInfoList) && 
				StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())) {

			uploadService.deleteBatchFromOdServer(backupBatch.getId(), policyName);
			batchUnderProcess.remove(backupBatch.getId().toString());
			updateBatchAndOverview(cloudval.getCloudId(), backupBatch.getId(), COMPLETED, backupBatch.getDeviceUUID(), errorCode);
			
			if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())) {
				NotifierEmailBodyElement notifierEmailBodyElement = new NotifierEmailBodyElement();
				notifierEmailBodyElement.setCloudName(cloudval.getCloudName());
				notifierEmailBodyElement.setDeviceName(deviceBackupOverView.getDeviceName());
				if (!StringUtils.isEmpty(backupBatch.getUploadedSize())) {
					notifierEmailBodyElement.setTotalBackupSize(formatFileSize(Long.parseLong(backupBatch.getUploadedSize())));
				} else {
					notifierEmailBodyElement.setTotalBackupSize("0");
				}

				logger.debug("...before mail1..." + backupBatch.getTotalNoOfFiles());

				BackupBatch batch = utilServiceObj.getBackupBatchById(cloudval.getCloudId(), backupBatch.getId().toString());
				if (batch != null) {
					logger.debug("...before mail batch f..." + batch.getTotalNoOfFiles());
					notifierEmailBodyElement.setNoOfFilesBackedUp(batch.getTotalNoOfFiles());
				}
				sendEmail("first-backup-completed", deviceBackupOverView.getUserName(), deviceBackupOverView.getUserName(),
						deviceBackupOverView.getEmailId(), notifierEmailBodyElement);
			}

		}
		
		// Runs on every path that reaches the end, stop, pause and limit included.
		utilServiceObj.deleteEventHubForDeviceUUID(cloudval.getCloudId(), backupBatch.getDeviceUUID(),
				"START_BACKUP");
	}

	
	/**
	 * Bytes to KB rounded up, then to MB with two decimals: 1,572,864 bytes gives 1536 KB, which
	 * gives 1.50.
	 */
	private double getFileSizeInMb(Long fileSize) {
		long filesizeInKB =(long) Math.ceil(fileSize / 1024.0);
		return getSizeinMb(filesizeInKB);		
	}
	
	/**
	 * Locale.ROOT fixes '.' as the decimal separator, so parseDouble can read the formatted text;
	 * e.g. 1536 gives 1.5, formatted "1.50", parsed back to 1.5.
	 */
	public static double getSizeinMb(long size) {
		double m = size / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(dec.format(m));
	}

	/**
	 * Posts a JSON mail request to the configured mail endpoint, addressed to both the user and
	 * the admins, with the quota as text in customMailMessage. IOException is logged and swallowed
	 * and the response status is not checked, so processMessage goes on regardless.
	 */
	private void sendWarningMail(String cloudName, String userName, double userStorageQuata, String deviceName) {
		try {
			logger.debug(".. user limit reached mail start....");

			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName + "/mail";

			HttpClient httpclient = HttpClientUtil.getSSlConnection();

			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", userName);
			emailDetails.put("action", "backup-limit-reached");
			emailDetails.put("actionOn", userName);
			emailDetails.put("deviceName", deviceName);
			emailDetails.put("customMailMessage", String.valueOf(userStorageQuata));
			emailDetails.put("toAdmins", true);
			emailDetails.put("toUser", true);
			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			HttpResponse response = httpclient.execute(httpPost);
			logger.debug("user limit reached mail Send mail result status code :", response);

		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}
	}
	/**
	 * Posts a first-backup mail request; the file count is sent both as the bkupsDone header and
	 * in the body, and the total size is sent twice in the body. Callers pass the user name as
	 * both actionOn and actionBy.
	 */
	private void sendEmail(String action, String actionOn, String actionBy, String emailId,
			NotifierEmailBodyElement bodyElement) {

		try {
			logger.debug(".. first email1 completion....");
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/"
					+ bodyElement.getCloudName() + "/mail";
			logger.debug(bodyElement.getNoOfFilesBackedUp() + ".. first email url with dev details s...." + url);
			HttpClient httpclient = HttpClientUtil.getSSlConnection();

			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("isInternalCall", "true");
			httpPost.setHeader("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", actionBy);
			emailDetails.put("action", action);
			emailDetails.put("actionOn", actionOn);
			emailDetails.put("toUser", true);
			emailDetails.put("customMailMessage", String.valueOf(bodyElement.getTotalBackupSize()));
			emailDetails.put("deviceName", String.valueOf(bodyElement.getDeviceName()));
			emailDetails.put("totalStorageUtilized", String.valueOf(bodyElement.getTotalBackupSize()));
			emailDetails.put("bkupsDone", String.valueOf(bodyElement.getNoOfFilesBackedUp()));
			emailDetails.put("toAdmins", true);
			StringEntity params = new StringEntity(emailDetails.toString());
			httpPost.setEntity(params);
			HttpResponse response = httpclient.execute(httpPost);
			logger.debug("Send mail result status code :", response);

		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		}

	}

	/**
	 * Picks the largest unit from log base 1024 of the size: 1,572,864 gives 2.06, truncated to 2,
	 * so 1,572,864 / 1024² = 1.5 and the text is "1.5 MB". Zero and negative sizes give "0".
	 */
	private static String formatFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Mail content holder; this class sets only cloudName, deviceName, noOfFilesBackedUp and
	 * totalBackupSize on it.
	 */
	class NotifierEmailBodyElement {
		private int cloudId;
		private String cloudName;
		private String userName;
		private String deviceName;
		private String restoreDeviceName;
		private String restoreFolder;
		private String noOfFilesBackedUp;
		private String totalBackupSize;
		private boolean notifyAllAdmins;

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}

		public String getRestoreDeviceName() {
			return restoreDeviceName;
		}

		public void setRestoreDeviceName(String restoreDeviceName) {
			this.restoreDeviceName = restoreDeviceName;
		}

		public String getRestoreFolder() {
			return restoreFolder;
		}

		public void setRestoreFolder(String restoreFolder) {
			this.restoreFolder = restoreFolder;
		}

		public String getTotalBackupSize() {
			return totalBackupSize;
		}

		public void setTotalBackupSize(String totalBackupSize) {
			this.totalBackupSize = totalBackupSize;
		}

		public String getNoOfFilesBackedUp() {
			return noOfFilesBackedUp;
		}

		public void setNoOfFilesBackedUp(String noOfFilesBackedUp) {
			this.noOfFilesBackedUp = noOfFilesBackedUp;
		}

		public boolean isNotifyAllAdmins() {
			return notifyAllAdmins;
		}

		public void setNotifyAllAdmins(boolean notifyAllAdmins) {
			this.notifyAllAdmins = notifyAllAdmins;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public int getCloudId() {
			return cloudId;
		}

		public void setCloudId(int cloudId) {
			this.cloudId = cloudId;
		}

		public String getCloudName() {
			return cloudName;
		}

		public void setCloudName(String cloudName) {
			this.cloudName = cloudName;
		}

	}

	/**
	 * synchronized so that two pool threads cannot take the same head of batchList or both pass
	 * the batchUnderProcess check. If the list is empty, it waits 7 s, reloads, and if still empty
	 * waits 10 s more and returns null. Batches already under process are dropped from the list
	 * and the next one is tried; each skip adds one recursion level. When the skips empty the
	 * list, null is returned and the next call reloads it.
	 */
	private synchronized BackupBatch getBackupBatchFromOneDriveServer() {

		// Fixed to cloud id 1, matching run.
		int cloudId = 1;
		logger.debug("... inside getBackupBatchFromOneDriveServer... ");

		if(CollectionUtils.isEmpty(batchList)) {
			sleep7();
			// getBatchFromList appends into the static list in place, creating it only if it is
			// null, and returns that same list.
			batchList = getBatchFromList(cloudId);
			 if(CollectionUtils.isEmpty(batchList)) {
			     try {
			    	 logger.debug("...batch Completed ... ");
					Thread.sleep(10000);
					} catch (InterruptedException e) {
				 
					e.printStackTrace();
				} 
			    	return null;
			     }
		}
		 
		BackupBatch backupBatch = batchList.get(0);

		if (backupBatch != null) {
			
			if(batchUnderProcess.contains(backupBatch.getId().toString())) {
				batchList.remove(backupBatch);
				 return batchList.isEmpty() ? null : getBackupBatchFromOneDriveServer();
			}else {
				batchList.remove(backupBatch);
				// The claim is made while the lock is held; uploadFiles or processMessage removes
				// it later.
				batchUnderProcess.add(backupBatch.getId().toString());	
			}
		 
		}
		logger.debug("...after bkp batch list size....." + batchList.size());
		return backupBatch;

	}

	/**
	 * Timer and task are created once per instance. Every second after a 1 s delay, pool.take()
	 * blocks until some job has finished and takes it off the completion queue; the job has already
	 * submitted its successor itself.
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}

		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {            
				@Override
				public void run() {
					// The shutdown check cancels the whole timer, so no further takes happen.
					if (shutdown) {
						backupTimer.cancel();
						return;
					}
					try {
						logger.error("Check the task is completed>>>>>>>>");
						// take() blocks the single timer thread until some job ends, which delays
						// the later runs of this task.
						Future<String> future = pool.take();
						if(future.isDone()){
							logger.debug("Thread is completed, its successor is already submitted>>>>>>>>>>>");
						}
					}  catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}
			};
			// Fixed-delay schedule: a run that blocks in take() pushes back every following run.
			backupTimer.schedule(backupTimerTask, 1000, 1000);

		} 
	}

	/**
	 * For each policy from the policy lookup, fetches its batches and appends a copy of each,
	 * tagged with the policy name and policy object, to the static list, which is then returned.
	 * processMessage later uses the name for remote deletes and status updates, and the policy for
	 * the user size limit in the warning mail.
	 */
	private List<BackupBatch> getBatchFromList(int cloudId) {
		List<OneDriveBackupPolicy> list = utilServiceObj.getPolicyForBluKrypt(cloudId);

		List<BackupBatch> batchListVal = null;

		for (OneDriveBackupPolicy oneDriveBackupPolicy : list) {
			logger.debug(".... policy name... " + oneDriveBackupPolicy.getPolicyName());
			batchListVal = uploadService.getBatchList(cloudId, oneDriveBackupPolicy.getPolicyName());

			if (batchList == null) {
				batchList = new ArrayList<BackupBatch>();
			}

			for (BackupBatch backupBatch : batchListVal) {
				BackupBatch newbackupBatch = new BackupBatch();
				// Spring BeanUtils copies each readable property to the matching writable one on
				// the new object, so the tags below change only the copy.
				BeanUtils.copyProperties(backupBatch, newbackupBatch);

				newbackupBatch.setOdbPolicyName(oneDriveBackupPolicy.getPolicyName());
				newbackupBatch.setOneDriveBackupPolicy(oneDriveBackupPolicy);
				batchList.add(newbackupBatch);
			}
		}
		return batchList;
	}

	/**
	 * Stores the status and error code, then reloads the device and the stored batch so that the
	 * overview is built from the saved values.
	 */
	private void updateBatchAndOverview(int cloudId, ObjectId backupBatchId, String status, String deviceUUID,
			int errorCode) {
		utilServiceObj.updateBackupBatch(cloudId, backupBatchId, status, errorCode);

		Device device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);

		BackupBatch backupBatch = utilServiceObj.getBackupBatchById(cloudId, backupBatchId.toString());

		updateBackupOverview(cloudId, BACKUP, deviceUUID, device, backupBatch);
	}

	/**
	 * Waits 3 s; an interruption ends the wait early and is only printed.
	 */
	private void sleep3() {
		try {
			logger.debug("... going to sleep for 5 sec..");
			Thread.sleep(3000);
		} catch (InterruptedException e1) {

			e1.printStackTrace();
		}
	}

	/**
	 * Waits 7 s before the batch list is reloaded; an interruption ends the wait early and is only
	 * printed.
	 */
	private void sleep7() {
		try {
			logger.debug("... going to sleep for 5 sec..");
			Thread.sleep(7000);
		} catch (InterruptedException e1) {

			e1.printStackTrace();
		}
	}

	/**
	 * This method stops processing by setting the shutdown to true.
	 */
	public void shutdown() {
		// Read by uploadFiles at the start of each cycle and by the timer task; a batch already
		// being processed runs to its end.
		shutdown = true;
	}

	/**
	 * Never returns null, so callers can iterate the result directly.
	 */
	private List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
List<DriveFileInfo> list = uploadService.getDriveFileInfoFromListForBatchId(cloudId, batchId);
if(CollectionUtils.isEmpty(list)) {
	return new ArrayList<DriveFileInfo>();	
}
		return list;
	}

	/**
	 * Passes per-item deltas to the stored batch and the device overview: 1 and the item size for
	 * a success, 0 and 0 for a failure. Errors are logged, not thrown, so the file loop continues.
	 */
	public void updateBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, Long size) {
		logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());
		try {
			int cloudId = cloud.getCloudId();
			logger.debug(" ************ ");

			utilServiceObj.updateBackupBatch(cloudId, backupBatchOdb.getId().toString(), uploadedFiles, size);

			utilServiceObj.updateUplodedFilesInBackupOverView(cloudId, backupBatchOdb.getDeviceUUID(), uploadedFiles, size,
					backupBatchOdb.getTotalSizeToUpload());

			logger.debug("[backupBatch][" + backupBatchOdb.getUserName() + "][" + backupBatchOdb.getDeviceUUID()
			+ "][" + backupBatchOdb.getId() + "][" + backupBatchOdb.getStatus() + "]["
					+ backupBatchOdb.getBatchStartTimestamp() + "][" + backupBatchOdb.getBatchEndTimestamp() + "]");
		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling backup Batch ...");
	}

	/**
	 * Only the BACKUP job type changes anything. With no overview for the device, a new one is
	 * saved from the device alone and the batch data is not applied; otherwise the times, status,
	 * counts and sizes are copied from the batch and saved.
	 */
	private void updateBackupOverview(int cloudId, String jobType, String deviceUUID, Device device,
			BackupBatch backupBatch) {

		logger.debug(".... job type..... " + jobType);
		if (BACKUP.equalsIgnoreCase(jobType)) {
			DeviceBackupOverView overView = utilServiceObj.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
			if (overView == null) {
				logger.debug(" No device backup ....");
				utilServiceObj.saveDeviceBackupOverView(cloudId, device);
			} else {
				logger.debug(backupBatch + " update device backup ...." + backupBatch.getBatchStartTimestamp());

				if (StringUtils.isEmpty(overView.getFirstBkpStartTime())) {
					String firstBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
					overView.setFirstBkpStartTime(firstBkpStartTime);
				}

				String lastBkpStartTime = getDateInFormat(backupBatch.getBatchStartTimestamp());
				overView.setLastBkpStartTime(lastBkpStartTime);

				// A zero end timestamp means the batch has not ended, so the current time is shown
				// as the last end time.
				if (backupBatch.getBatchEndTimestamp() > 0) {
					overView.setLastBkpEndTime(getDateInFormat(backupBatch.getBatchEndTimestamp()));
				} else {
					overView.setLastBkpEndTime(getDateInFormat(System.currentTimeMillis()));
				}
				overView.setLastBkpStatus(backupBatch.getStatus());

				overView.setTotalNoOfFiles(backupBatch.getTotalNoOfFiles());
				logger.debug("TotalNoOfFiles : " + backupBatch.getTotalNoOfFiles() + " UploadedFiles : "
						+ backupBatch.getUploadedFiles());
				overView.setNoOfFilesRemaining(getNoOfFilesRemaining(backupBatch.getTotalNoOfFiles(),
						backupBatch.getUploadedFiles()));

				logger.debug("Backup/Restore Status*" + backupBatch.getStatus() + "**"
						+ backupBatch.getTotalNoOfFiles());
				// Completed batches set the last-success fields, add one to the success count and
				// reset the running counters.
				if (COMPLETED.equalsIgnoreCase(backupBatch.getStatus())) {
					String lastSuccessfulBkp = getDateInFormat(backupBatch.getBatchEndTimestamp());
					overView.setLastSuccessfulBkp(lastSuccessfulBkp);
					overView.setLastSuccessfulBackupStartTime(backupBatch.getBatchStartTimestamp());
					overView.setLastSuccessfulBackupEndTime(backupBatch.getBatchEndTimestamp());
					logger.debug(device.getUserName() + " @#@# Backup  Completed ........." + device.getDeviceName());
					long noOfSuccessfulBackups = overView.getNoOfSuccessfulBackups();
					overView.setNoOfSuccessfulBackups(noOfSuccessfulBackups + 1);

					// The first-backup fields are filled only once, when they are still empty; the
					// stored first end date is used if present, else this batch's end time.
					if (StringUtils.isEmpty(overView.getFirstBkpEndTime())) {
						logger.debug(" ..firstbkp empty....");
						Long firstBkpEndTime = utilServiceObj.getFirstBackupEndDate(cloudId, device.getUserName(),
								device.getDeviceUUID());
						logger.debug(" ..firstbkp empty...." + firstBkpEndTime);
						if (firstBkpEndTime != null) {
							String firstSuccessfulEndBkp = getDateInFormat(firstBkpEndTime);
							overView.setFirstBkpEndTime(firstSuccessfulEndBkp);
						} else {
							overView.setFirstBkpEndTime(lastSuccessfulBkp);
						}

						if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
							// Uploaded size is kept in bytes as text and stored in KB by integer
							// division, e.g. "5500" gives 5.
							overView.setFirstFullBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);
						} else {
							overView.setFirstFullBkpTotalSizeOfFiles(0);
						}
						overView.setFirstFullBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));

					}

					if (StringUtils.isNotEmpty(backupBatch.getUploadedSize())) {
						overView.setLastSucessfulBkpTotalSizeOfFiles(Long.parseLong(backupBatch.getUploadedSize()) / 1024);
					} else {
						overView.setLastSucessfulBkpTotalSizeOfFiles(0);
					}
					overView.setLastSucessfulBkpNoOfFiles(getActualUploadedFiles(backupBatch.getUploadedFiles()));
					overView.setCurrentlyRunningBkpNoOfFiles(0);
					overView.setCurrentlyRunningBkpTotalSizeOfFiles(0);
				}
				overView.setReason(backupBatch.getErrorCode());
				// An aborted batch also resets the running counters, as a completed one does.
				if (!StringUtils.isEmpty(backupBatch.getStatus()) && backupBatch.getStatus().equals("ABORTED")) {
					overView.setCurrentlyRunningBkpNoOfFiles(0);
					overView.setCurrentlyRunningBkpTotalSizeOfFiles(0);
				}

				overView.setTotalSizeToUpload(backupBatch.getTotalSizeToUpload());

				utilServiceObj.updateDeviceBackupOverView(cloudId, overView);
			}
		}
	}

	/**
	 * Returns the done part of a "done/total" string: "12/40" gives 12, and an empty string is
	 * read as "0/0" and gives 0.
	 */
	long getActualUploadedFiles(String uploadedFiles) {
		long noOfFilesBackedup = 0;
		if (StringUtils.isEmpty(uploadedFiles)) {
			uploadedFiles = "0/0";
		}
		String[] parts = uploadedFiles.split("/");

		// part 1 = Count , part2=totalCount
		noOfFilesBackedup = Long.parseLong(parts[0]);
		return noOfFilesBackedup;
	}

	/**
	 * Saves a fresh batch record with status STARTED, both timestamps set to now, and
	 * uploadedFiles built as "done/total", e.g. 12 done of 40 files gives "12/40". The device name
	 * comes from the stored device and replaces the one copied from the batch. Any failure,
	 * including a missing device, is logged and the caller goes on.
	 */
	public void startBackupBatch(BackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles) {
		String cloudName = cloud.getCloudName();
		logger.debug("calling start backup Batch ...");
		try {
			int cloudId = cloud.getCloudId();
			String jobType = BACKUP;
			String totalNoOfFiles = "" + backupBatchOdb.getNoOfFiles();
			String deviceUUID = backupBatchOdb.getDeviceUUID();
			logger.debug(" ************ ");
			Device device = utilServiceObj.getDeviceForUUID(cloudId, deviceUUID);
			BackupBatch backupBatch = new BackupBatch();
			backupBatch.setId(backupBatchOdb.getId());
			backupBatch.setUserName(backupBatchOdb.getUserName());
			backupBatch.setDeviceName(backupBatchOdb.getDeviceName());
			backupBatch.setDeviceUUID(deviceUUID);
			backupBatch.setStatus(STARTED);
			backupBatch.setJobType(jobType);
			backupBatch.setBatchStartTimestamp(System.currentTimeMillis());
			backupBatch.setTotalNoOfFiles(totalNoOfFiles);
			backupBatch.setUploadedFiles(uploadedFiles + "/" + totalNoOfFiles);
			backupBatch.setDeviceName(device.getDeviceName());
			backupBatch.setBatchEndTimestamp(System.currentTimeMillis());
			backupBatch.setNoOfFiles(backupBatchOdb.getNoOfFiles());
			backupBatch.setTotalSizeToUpload(backupBatchOdb.getTotalSizeToUpload());
			utilServiceObj.saveBackupBatch(cloudId, backupBatch);

			logger.debug("[backupBatch][" + backupBatch.getUserName() + "][" + backupBatch.getDeviceUUID()
			+ "][" + backupBatch.getId() + "][" + backupBatch.getStatus() + "]["
					+ backupBatch.getBatchStartTimestamp() + "][" + backupBatch.getBatchEndTimestamp() + "]");

			logger.debug(" before updateoverview..");
			// The record passed to the overview is the in-memory one just saved, not a re-read
			// copy.
			updateBackupOverview(cloudId, jobType, deviceUUID, device, backupBatch);
			logger.debug(" after updateoverview..");
		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling method backup Batch ...");

	}

	/**
	 * Subtracts done from total in a "done/total" string: "12/40" gives "28". An empty string is
	 * treated as "0/total", giving the total, and any parse failure gives "0".
	 */
	private String getNoOfFilesRemaining(String totalNoOfFilesFromBatch, String uploadedFilesBatchTemp) {
		String uploadedFilesBatch = uploadedFilesBatchTemp;
		Integer noOfFilesRemaining = 0;
		logger.debug(" Files ********************** " + uploadedFilesBatch);
		if (StringUtils.isEmpty(uploadedFilesBatch)) {
			uploadedFilesBatch = "0/" + totalNoOfFilesFromBatch;
		}

		String[] parts = uploadedFilesBatch.split("/");
		try {
			Integer actualNoOfFiles = Integer.parseInt(parts[1]);
			Integer noOfFilesBackedup = Integer.parseInt(parts[0]);

			noOfFilesRemaining = actualNoOfFiles - noOfFilesBackedup;
		} catch (Exception e) {
			logger.trace("Exception  :" + e);
			logger.error("Exception  :" + e.getMessage());
		}

		return noOfFilesRemaining.toString();
	}

	/**
	 * A new formatter on every call, so no SimpleDateFormat, which is not thread-safe, is shared
	 * between pool threads; it uses the default time zone and locale.
	 */
	private String getDateInFormat(Long timestamp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		Date date = new Date(timestamp);
		return dateFormat.format(date);
	}

}
