/*
 * Runs a background storage service that calls back into this class, as its bridge, to back up
 * files held on cloud drives. Class load takes the only semaphore permit, construction starts one
 * static worker thread, and that thread waits until Spring supplies the application context before
 * it initializes and runs the storage service. For each file, notifyService calls uploadAsync,
 * which downloads the drive item through a Graph client into a temp file, computes its MD5 and
 * size, and passes a header-style string map to upload. upload streams the data through the
 * chunkable upload service, records a backup entry, moves chunks into the device's upload folder,
 * and saves or updates the file's info. It returns an HTTP-style code that becomes the item's
 * UploadStatus.
 */
package com.pg.controller;

import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemStreamRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveRequestBuilder;
import com.zallavia.cloudbackup.CloudBackupStorageBridge;
import com.zallavia.cloudbackup.StorageService;
import com.zallavia.cloudbackup.UploadStatus;
import com.zallavia.cloudcontroller.Util.ODBDownloadFile;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.SearchIndex;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.BackupElement;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.jvnet.hk2.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring bean that is also the Runnable for its own worker thread and the bridge the storage
 * service calls for uploads, drive file lists and batch operations.
 */
@Component
@Service
public class CloudBackupController extends BaseController implements DisposableBean, ApplicationContextAware, Runnable, CloudBackupStorageBridge{

	private static final Logger logger = LoggerFactory.getLogger(CloudBackupController.class);

	/**
	 * Injected by Spring; initialize() fetches any of these four services by bean name when it is
	 * still null.
	 */
	@Autowired
	private UploadService uploadService;
	@Autowired
	private ChunkableUploadService chunkableUploadService;
	@Autowired
	private BackupService backupService;
	@Autowired
	private UtilService utilService;

	/**
	 * Static, so runOnce starts at most one worker thread per class loader, however many instances
	 * are built; destroy() joins it.
	 */
	static Thread thisThread;

	// if the application context is set or not.
	private static final Semaphore sem = new Semaphore(1);
	static {
		// The block takes the single permit at class load, so run() blocks on its own acquire
		// until setApplicationContext releases it; an interrupt here leaves the permit free and
		// run() may start before the context is set.
		System.setProperty("DEBUG.MONGO", "true");
		System.setProperty("DB.TRACE", "true");
		try {
			sem.acquire(1);
		} catch (InterruptedException e) {
			logger.error("Failed to acquire semaphore! ", e);
		}
	}

	/**
	 * Static so the worker thread and getContext() see the context once any instance has received
	 * it.
	 */
	private static ApplicationContext applicationContext;

	/**
	 * Logged with the user name when the mount point lacks free space for the incoming file.
	 */
	private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";	
	private static final String DIRECT_CALL_STORAGE_LIMIT = " direct call .... storage limit .......";
	
	/**
	 * Key of the running upload counter kept in MemoryStore across calls.
	 */
	private static final String UPLOAD_COUNT = "uploadCount";	
	private static final String JOB_ID = "JobId";
	private static final String CHUNK="chunk";
	/**
	 * Backup id returned by the backup service when the file is already backed up; compared
	 * without regard to case.
	 */
	private static final String ALREADY_EXISTS = "ALREADY_EXISTS";
	private static final String BATCH_ID_LOG = "##batch id >>>>";

	/**
	 * Called by Spring after construction; releasing the permit is what lets the worker thread
	 * past its acquire in run().
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		logger.debug("---- Application context is set! ---- ");
		CloudBackupController.applicationContext = applicationContext;
		sem.release();
	}

	public static ApplicationContext getContext() {
		return applicationContext;
	}

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public void setChunkableUploadService(
			ChunkableUploadService chunkableUploadService) {
		this.chunkableUploadService = chunkableUploadService;
	}

	public void setBackupService(BackupService backupService) {
		this.backupService = backupService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	CloudBackupController() {
		logger.debug("----------------$$$$$$ CloudBackupBridge $$$$$$----------------");
		runOnce();
	}

	/**
	 * Only the first call, across all instances, creates and starts the thread, because thisThread
	 * is static and never reset.
	 */
	void runOnce() {
		logger.info("Triggered run Once");
		if (thisThread == null) {
			logger.info("Launching thread!");
			thisThread = new Thread(this);
			logger.info("@@@@@@@@@@@@@ ----- @@@@@@@@@@@");
			thisThread.start();
		}
	}

	/**
	 * Shuts the storage service down first so that its run() can return; join then blocks until
	 * the worker thread ends, so a service that never stops would hold up bean disposal.
	 */
	public void destroy() {
		try {
			// Don't accept any more files
			// stop the thread
			StorageService.GETINST.shutdown();
			// all the files to be uploaded was taken care by the pool, now
			// wait for threads to complete
			// their work
			try {
				logger.debug("going to sleep no work found");
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				logger.error("Sleep interrupted", e);
			}
			thisThread.join();
		} catch (InterruptedException e) {
			logger.error("Exception while destroying", e);
		}

		logger.info("----------------$$$$$$ CloudBackupBridge $$$$$$----------------");
	}

	/**
	 * Create chunk file element object
	 * 
	 * @param deviceUUID
	 * @param bluKryptElement
	 * @param chunkFilechecksum
	 * @param chunkFileName
	 * @param checkSum
	 * @param list
	 * @return
	 */

	private static ChunkFileElement createChunkFileElement(String deviceUUID, BluKryptElement bluKryptElement,
			String chunkFilechecksum, String chunkFileName, String checkSum, List<String> list) {
		// The caller's list is changed: an empty list gets the whole-file checksum as its single
		// entry, which upload relies on later when it names the chunks.
		ChunkFileElement chunkFileElement = new ChunkFileElement();
		if (CollectionUtils.isEmpty(list)) {
			logger.info("List is empty sooo adding md5checksum" + checkSum);
			list.add(checkSum);
		}
		chunkFileElement.setFileChunks(list);
		chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
		logger.info("createChunkFileElemet " + bluKryptElement.getFileCompletePath());
		chunkFileElement.setFileName(checkSum);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
		// A chunk checksum in the headers switches the element from describing the whole file to
		// describing that chunk: its checksum, path, name and the device UUID argument replace the
		// defaults.
		if (!StringUtils.isEmpty(chunkFilechecksum)) {
			chunkFileElement.setMd5checksum(chunkFilechecksum);
			chunkFileElement.setFileChunks(list);
			logger.info("Create chunk file element " + chunkFileName);
			chunkFileElement.setFileCompletePath(chunkFileName);
			chunkFileElement.setFileName(chunkFileName);
			chunkFileElement.setDeviceUUID(deviceUUID);
		}
		return chunkFileElement;
	}

	/**
	 * Checks if the feature is present in the customisable details of the cloud
	 * 
	 * @param cloud
	 *            Cloud object
	 * @param feature
	 *            Name of the feature
	 * @return True if feature exists
	 */
	private static boolean isFeatureEnabled(Cloud cloud, String feature) {
		logger.info("private boolean isFeatureEnabled(CloudLicenseTo cl, String feature) > BEGIN > feature > " + feature);
		// Matches the feature against each customisable detail name ignoring case, so "Backup" and
		// "BACKUP" both count; the detail list must be non-null.
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		for (CloudCustomisableDetails customisableDetails : list) {
			if (customisableDetails.getName().equalsIgnoreCase(feature)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check machine storage
	 * 
	 * @param fileSizeInString
	 * @return true if the incoming file does not fit in the free space
	 */
	private static boolean checkMachineStorage(String fileSizeInString) {

		// Free space is measured on the file system holding the configured mount point, not the
		// temp or upload folders.
		File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		long incomingFileSize = Long.parseLong(fileSizeInString);
		long availableSpaceInServer = file.getFreeSpace();

		logger.info("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace() + "incoming File Size:" + incomingFileSize);
		// Equality also counts as full: with 1000 bytes free and a 1000-byte file the difference
		// is 0, so the method reports no room.
		if ((availableSpaceInServer - incomingFileSize) <= 0) {
			logger.info("Space in server is exceeded........");
			return true;
		}
		return false;
	}

	/**
	 * Divides by 1024 and rounds to two decimals with DecimalFormat; 1536 gives 1.5, and 1 gives
	 * 0.0009765625, which formats to 0.00.
	 */
	public static double getSizeinMb(long size) {
		double sizeInMb = size / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(sizeInMb));
	}

	/**
	 * Get the file size from the header map in Mb
	 * 
	 * @param headerMap
	 * @return
	 */
	private double getFileSizeInMb(Map<String, String> headerMap) {
		// The size header must be a decimal byte count; a missing or non-numeric value throws
		// NumberFormatException.
		long fileSizeInBytes = Long.parseLong(headerMap.get("file-size"));
		// Rounds bytes up to whole KB before converting: 1,572,864 bytes is 1536 KB and 1.5 MB,
		// while 1000 bytes becomes 1 KB and then 0.0 MB.
		long filesizeInKB = (long) Math.ceil(fileSizeInBytes / 1024.0);
		return getSizeinMb(filesizeInKB);
	}

	/* Common method */
	protected FileUploadDetailsElement insertEntryForBackupFromBK(Map<String, String> request, String cloudName, String userName, String maxVersionsToKeep, Device device) {
		// Any exception leaves this element empty. upload() treats its empty backup id as a
		// failure.
		FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement();
		try {

			BackupElement fileElement = new BackupElement();
			// Copies the string headers built by uploadAsync onto the backup element;
			// Boolean.valueOf treats a missing or unrecognised value as false.
			fileElement.setFileName(request.get("file-name"));
			fileElement.setFileCompletePath(request.get("file-path"));
			fileElement.setPresent(Boolean.valueOf(request.get("is-exists")));
			fileElement.setFolder(Boolean.valueOf(request.get("is-folder")));
			fileElement.setMd5Checksum(request.get("fileMD5"));
			// Missing "file-size" or "modified" headers throw here, and the catch below returns
			// the empty element.
			fileElement.setSize(Long.valueOf(request.get("file-size")));
			String fileModifiedTimestamp = request.get("modified");
			fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
			fileElement.setBaseBackup(Boolean.valueOf(request.get("is-base-folder")));
			fileElement.setGatewayName(request.get("gatewayName"));
			String version = request.get("maxVersions");
			logger.debug(request.get("itemID") + ".... item id iss.... " + request.get("odItemId"));
			fileElement.setOdItemId(request.get("odItemId"));

			String userUnderLegalHold = request.get("userUnderLegalHold");

			boolean isFullBackup = false;
			
			String fullBackup = request.get("isFullBackup");
			if (!StringUtils.isEmpty(fullBackup)) {
				isFullBackup = Boolean.parseBoolean(fullBackup);
			}		

			String deviceUUID = request.get("deviceUUID");

			if (deviceUUID != null) {
				logger.info("Device UUID is not null");
			}

			/*--------------- This is for setting uploadCount from MemoryStore -------- START-----*/

			int uploadCount = 0;

			// The counter starts at 0 when MemoryStore has no entry for the key.
			if (MemoryStore.get(UPLOAD_COUNT) != null) {
				uploadCount = (Integer) MemoryStore.get(UPLOAD_COUNT);
				logger.info(" From MEMSTORE ........... " + uploadCount);
			}

			/*--------------- This is for setting uploadCount from MemoryStore -------- END -----*/

			logger.info(" Before calling uploadExternalFileToBackUp ...........");

			// The first argument 1 is the same cloud id that uploadAsync passes to getCloud.
			fileUploadDetailsElement = backupService.uploadExternalFileToBackUp(1, cloudName, fileElement, device, userUnderLegalHold, isFullBackup);
			
			

			logger.info(" After calling uploadExternalFileToBackUp ...........");

			// Reached only when the backup service call did not throw, so failed inserts leave the
			// stored count unchanged.
			uploadCount = uploadCount + 1;

			// store the incremented upload count in the MemoryStore
			MemoryStore.delete(UPLOAD_COUNT);
			MemoryStore.add(UPLOAD_COUNT, uploadCount);

		} catch (Exception e) {
			logger.error("Exception When Inserting Entry For Backup From BK :", e);
		}

		return fileUploadDetailsElement;
	}

	/**
	 * Creates an empty file in a per-batch temp folder, replacing any earlier file of the same
	 * name; the folder is built from the temp chunk path and the batch id, falling back to a fixed
	 * name when no batch id is given.
	 */
	private File createFileInBackupPath(Map<String, String> headerMap, String cloudName, String fileName) throws IOException {
		logger.info("Entering createFileInBackupPath ");
		String backupBatchId = headerMap.get("backupBatchId");

		if (StringUtils.isEmpty(backupBatchId)) {
			backupBatchId = "FIXME-INBA";
		}

		String deviceTempPath = PCHelperConstant.getMntTempChunkPath() + backupBatchId;
		File uploadBackupPath = new File(deviceTempPath);
		uploadBackupPath.mkdirs();

		String filePath = uploadBackupPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;

		logger.info("File path: " + filePath);
		File tempFilePath = new File(filePath);
		// Both paths are normalized before comparing, so a name such as "../x.tmp" that resolves
		// outside the batch folder, or a name that resolves to the folder itself, is rejected with
		// an IOException before anything is created.
		Path basePath = uploadBackupPath.toPath().toAbsolutePath().normalize();
		Path resolvedPath = tempFilePath.toPath().toAbsolutePath().normalize();
		if (!resolvedPath.startsWith(basePath) || resolvedPath.equals(basePath)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		if (tempFilePath.exists()) {
			logger.info("Temp file exists so deleting the file####");
			tempFilePath.delete();
		}
		tempFilePath.createNewFile();
		logger.info("Leaving createFileInBackupPath");
		return tempFilePath;
	}

	/**
	 * Only the cloud name, stream, chunk element, OS type, index path and batch id reach the
	 * chunkable upload service, with false as the fifth argument; the gateway name, size and
	 * source path are not passed on.
	 */
	private void checkNThrottleAndUploadFileV2(String cloudName, String gatewayName, InputStream inputStream, long fileSize, ChunkFileElement chunkFileElement, String sourceFilePath,
			String osType, String indexPath, String batchId) throws InterruptedException {
		chunkableUploadService.uploadChunkableFileToBackUp(cloudName, inputStream, chunkFileElement, osType, false, indexPath, batchId);
	}

	/**
	 * @param newBackupId
	 * @param newChunkList
	 * @return
	 */

	private List<String> getBackupIdAppendedToChunks(List<String> newChunkList, String newBackupId) {

		// Builds a new list, so the input is not changed: ["b","a"] with backup id "42" gives
		// ["a.42","b.42"], sorted after the suffix is added.
		List<String> resChunkList = new ArrayList<String>();
		for (String chunkName : newChunkList) {
			resChunkList.add(chunkName + "." + newBackupId);
		}
		Collections.sort(resChunkList);
		return resChunkList;
	}

	/**
	 * Returns true for any map, so upload always looks up an existing file info before deciding
	 * between update and save.
	 */
	private boolean isFullBackupEnabled(Map<String, String> value) {
		return true;
	}

	/**
	 * Get file info object using bluKryptElement and backup details
	 * 
	 * @param bluKryptElement
	 * @param backupId
	 * @param prevBackupId
	 * @param list
	 * @return
	 */
	protected FileInfo getFileInfo(BluKryptElement bluKryptElement, String backupId, String prevBackupId, List<String> list) {
		FileInfo fileInfo = new FileInfo();
		// The chunk list is a fresh ArrayList filled from list, so upload can later clear and
		// refill it without touching list.
		fileInfo.setChunkFiles(new ArrayList<String>());
		fileInfo.setFileName(bluKryptElement.getFileName());
		fileInfo.setId(backupId);
		fileInfo.setFilePath(bluKryptElement.getFilePath());
		fileInfo.setDeviceUUID(bluKryptElement.getDeviceUUID());
		fileInfo.setOsType(bluKryptElement.getOsType());
		fileInfo.setPrevBackupId(prevBackupId);
		fileInfo.setUserName(bluKryptElement.getUserName());
		fileInfo.getChunkFiles().addAll(list);
		return fileInfo;
	}

	/**
	 * Get the upload file path 
	 * 
	 * @param deviceUUID
	 * @param cloudName
	 * @param batchId
	 * @return
	 */
	private String getUploadFilePath(String deviceUUID, String cloudName, String batchId) {
		// With device "d1" and batch "b7" the result is the cloud's default upload path, then d1,
		// the separator, b7, the separator and "chunk"; an empty batch id drops the "b7" level.
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID;
		
		if (!StringUtils.isEmpty(batchId)) {
			deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;			
		}
		return deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
	}

	/**
	 * Move files from the temp chunk path of the device to the chunk path
	 * 
	 * @param deviceUUID
	 *            : Device UUID
	 * @param orgChunks
	 *            : List of chunk files to be moved
	 * @param chunkPath
	 *            : Destination directory path
	 * @return the names the chunks were stored under
	 * @throws IOException
	 */
	private List<String> moveFilesFromTmpPath(String deviceUUID, List<String> orgChunks, String chunkPath) throws IOException {
		List<String> chunkNames = new ArrayList<String>();
		for (String chunkName : orgChunks) {
			// Chunks are looked for in the device's folder under the temp chunk path, keyed by
			// device UUID rather than by batch.
			String path = PCHelperConstant.getMntTempChunkPath() + deviceUUID;
			String srcfilePath = path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
			File fileObj = new File(srcfilePath);
			// Chunks missing from the temp path are skipped without an error, and left out of the
			// names returned.
			if (fileObj.exists()) {
				File chunkDir = new File(chunkPath);
				if(!chunkDir.exists()){
					chunkDir.mkdirs();
				}

				String destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;

				// Picks a free destination name instead of overwriting: if "abc" and "abc_1"
				// already exist, the chunk is moved as "abc_2" and that name is returned.
				int dedupCount = 1;
				String newChunkName = chunkName;
				while (new File(destPath).exists()) {
					destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName + "_" + dedupCount;
					newChunkName = chunkName + "_" + dedupCount;
					dedupCount++;
				}
				chunkNames.add(newChunkName);

				File destFile = new File(destPath);
				// The loop above has already found a free name, so REPLACE_EXISTING only matters
				// if another writer creates that file between the check and the move.
				Files.move(fileObj.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				logger.debug("destFile :" + destFile.getAbsolutePath());
			}
		}
		return chunkNames;
	}

	/**
	 * Either argument may be null; the stream is closed quietly so a failing close does not hide
	 * the caller's result.
	 */
	private void closeInputStreamAndDelTempFile(File tempFilePath, InputStream inputStream) {
		if (inputStream != null)
			IOUtils.closeQuietly(inputStream);
		if (tempFilePath != null && tempFilePath.exists()) {
			tempFilePath.delete();
		}
	}

	/**
	 * Returns HTTP-style codes: 507 when the disk is full, 409 when the file already exists, 500 when
	 * the backup entry failed or on any exception, and 200 on success. The stream is always closed
	 * here.
	 */
	private int upload(Map<String, String> headerMap, InputStream inputStream, int uploadCount, List<String> chunkMd5s, Cloud cloud) {
		// Kept outside the try so the catch and finally blocks can log the batch id.
		String backupId = "";
		String cloudName = "";
		
		String batchId = "";
		logger.debug("Entering upload!");
		try {
			String deviceUUID = headerMap.get("deviceUUID");
			// The header map built by uploadAsync carries every value read below as a string.
			BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
			
			String driveFileInfoId = headerMap.get("driveFileInfoId");
			if (cloud != null) {
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
			}

			String fileSizeInString = headerMap.get("file-size");
			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			
			// Falls back to the same fixed folder name createFileInBackupPath uses when the batch
			// id is empty.
			batchId = headerMap.get("backupBatchId");
			if (StringUtils.isEmpty(batchId)) {
				batchId = "FIXME-INBA";
			}
			String isChunkOfAFile = "false";
			String checkSum = headerMap.get("fileMD5");
			String prevBackupId = headerMap.get("prevBackupId");
			String isCompressed = "false";

			// assert
			String isNormalFile = "true";
			// A missing or non-numeric "file-size" header throws here, and the catch returns 500.
			long fileSize = Long.parseLong(fileSizeInString);

			/** Debugging / Throttle bit **/
			logger.debug(BATCH_ID_LOG + batchId);

			// Get the list of files

			List<String> list = new ArrayList<String>();
			// The disk check runs before any data is read, so a 507 leaves the stream unread;
			// finally still closes it.
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);

			if (isMachineStorageReached) {
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return 507; // Insufficient Storage Status Code
			}

			// create the required objects
			cloudName = bluKryptElement.getCloudName();
			// Uses the cloud's id to find the device by UUID; a null device makes the next line
			// throw and the upload return 500.
			Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
			logger.debug("!!!Obtained the device " + device.getDeviceUUID());

			// list is empty here, so this call adds the whole-file MD5 to it and the element takes
			// that MD5 as its name and checksum unless a chunk checksum header was given.
			ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement, chunkFilechecksum, chunkFileName, checkSum, list);

			String sourceFilePath = headerMap.get("file-path");
			String osType = "Microsoft OneDrive";
			// The index path is the cloud's folder base path, a fixed folder name, and a
			// date-and-time path ending in the file's MD5.
			String fsPath = getFsPath(headerMap.get("fileMD5"));
			String indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			logger.debug("index path" + indexPath);

			logger.debug("File name after creating the random uuid: " + chunkFileElement.getFileName());
			// Streams the whole input through the chunkable upload service before any backup entry
			// exists.
			checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), inputStream, fileSize, chunkFileElement, sourceFilePath, osType, indexPath, batchId);
			// Records the element's checksum in the caller's list; the caller passes an empty list
			// for each item.
			chunkMd5s.add(chunkFileElement.getMd5checksum());
			logger.debug("Chunk file md5 list>>>>> " + chunkMd5s.size());
			// From here the checksum is whichever value the element holds, the chunk checksum if
			// one was given.
			checkSum = chunkFileElement.getMd5checksum();
			assert Boolean.parseBoolean(isNormalFile);

			// insert entry into file details
			FileUploadDetailsElement fileUploadDetailsElement;

			logger.debug(" Before calling insert query ...........");

			fileUploadDetailsElement = insertEntryForBackupFromBK(headerMap, cloudName, bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), device);
			backupId = fileUploadDetailsElement.getBkpId();
			// An empty id comes from insertEntryForBackupFromBK failing: the file is not backed up.
			if (StringUtils.isEmpty(backupId)) {
				return 500;
			}
			// The existing backup is kept, and the drive item's pending record is removed so it is
			// not offered again.
			if (ALREADY_EXISTS.equalsIgnoreCase(backupId)) {
				logger.debug(" Already exists!" + backupId);
				removeDriveItem(driveFileInfoId);
				return 409;
			}
			// list already holds the whole-file MD5 from createChunkFileElement, so this only
			// fills it if that step left it empty.
			if (CollectionUtils.isEmpty(list)) {
				logger.info(BATCH_ID_LOG + batchId + " List is empty sooo adding md5checksum" + checkSum);
				list.add(checkSum);
			}

			logger.debug("backupid ---> " + backupId + "(" + StringUtils.isEmpty(backupId) + ")");
			FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, list);
			List<String> orgChunks = list;
			fileInfo.setSize(fileSize);

			if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
				fileInfo.setServerBackupJobId(headerMap.get(JOB_ID));
			}

			if (!StringUtils.isEmpty(isCompressed)) {
				fileInfo.setCompressed(Boolean.valueOf(isCompressed));
			}

			// With a chunk checksum each chunk name gets ".<backupId>" appended; this list is
			// replaced below by the moved names anyway.
			if (!StringUtils.isEmpty(chunkFilechecksum)) {
				List<String> resChunkList = getBackupIdAppendedToChunks(list, backupId);
				fileInfo.getChunkFiles().clear();
				fileInfo.getChunkFiles().addAll(resChunkList);
			}
			fileInfo.setBatchId(batchId);
			// Must follow setBatchId, since the destination folder includes the batch id stored on
			// the file info.
			String chunkPath = getUploadFilePath(deviceUUID, cloudName, fileInfo.getBatchId());
			logger.debug("orgchunks list>>" + orgChunks.size());

			// check if file not present in pc for already exising files.
			boolean isFullBackup = isFullBackupEnabled(headerMap);
			
			boolean fileExists = false;

			// isFullBackupEnabled always returns true, so this lookup by backup id runs for every
			// upload.
			if (isFullBackup) {
				// Check whether the file info already exists
				FileInfo fileInfoObj = uploadService.getFileFromPG(bluKryptElement.getUserName(), cloudName, fileInfo.getId(), false);
				if (fileInfoObj != null) {
					fileExists = true;
				}
			}

			// move the chunks from the temp path to the upload folder
			logger.debug("Chunk file path --" + chunkPath + " size ->" + orgChunks.size());
			// This move must come before updateStorageUtilization, which measures the chunk files
			// at chunkPath.
			// The chunks are recorded under the names they were moved to.
			List<String> destChunkNames = moveFilesFromTmpPath(deviceUUID, orgChunks, chunkPath);
			fileInfo.getChunkFiles().clear();
			// Mirrors the earlier naming rule but with the names the chunks were actually moved
			// to, so a renamed "abc_1" is recorded as "abc_1" or "abc_1.<backupId>".
			fileInfo.getChunkFiles().addAll(StringUtils.isEmpty(chunkFilechecksum) ? destChunkNames
					: getBackupIdAppendedToChunks(destChunkNames, backupId));

			// An existing file info is updated in place and no storage use is added; only a new
			// file counts towards utilization and is saved with the drive item id.
			if (fileExists) {
				// if file exists then just update the file info
				uploadService.updateFileInfo(cloudName, "", fileInfo);
				//if file info is already exists in pg, removing drive item
				removeDriveItem(driveFileInfoId);
			} else {
				updateStorageUtilization(cloudName, batchId, deviceUUID, destChunkNames, fileUploadDetailsElement);
				fileInfo.setReducePGSize(true);
				uploadService.saveFileInfoForODB(cloudName,bluKryptElement.getUserName(), fileInfo, driveFileInfoId);
			}
			logger.debug(BATCH_ID_LOG + batchId + " End of uploading multi part file...........");
		} catch (Exception e) {
			logger.debug(e.getMessage());
			logger.error(BATCH_ID_LOG + batchId + " Exception While Uploading", e);
			return 500;
		} finally {
			closeInputStreamAndDelTempFile(null, inputStream);
		}
		return 200;
	}

	/**
	 * Update Storage Utilization
	 * @param cloudName
	 * @param batchId
	 * @param deviceUUID
	 * @param list
	 * @param fileUploadDetailsElement
	 */
	private void updateStorageUtilization(String cloudName, String batchId, String deviceUUID, List<String> list, FileUploadDetailsElement fileUploadDetailsElement) {
		// Sizes are summed in whole KB per chunk: chunks of 3000 and 500 bytes add 2 and 0, giving
		// 2.
		long pgChunkSize = 0l;
		if (!CollectionUtils.isEmpty(list)) {
			String chunkFolderPath = getUploadFilePath(deviceUUID, cloudName, batchId);
			chunkFolderPath = chunkFolderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			for (String chunkName : list) {
				try {
					File file = new File(chunkFolderPath + chunkName).getAbsoluteFile();
					// File.length returns 0 for a missing file, so an absent chunk adds nothing
					// rather than throwing.
					pgChunkSize = pgChunkSize + file.length() / 1024;
				} catch (Exception e) {
					logger.debug(".......Exception...." + e.getMessage());
				}
			}
		}
		logger.debug("..................total pgChunkSizeInKB............"+pgChunkSize);

		// The device's utilization gets the file size and latest version size from the backup
		// entry along with the chunk total measured here, under cloud id 1.
		utilService.updateStorageUtilized(1, deviceUUID, fileUploadDetailsElement.getFileSize(), fileUploadDetailsElement.getLatestVersionSize(), pgChunkSize);
	}

	/**
	 * The mount point, the cloud name, then "/f/"; upload appends a fixed folder name and the
	 * fsPath to this.
	 */
	public static String getPropertyFileValueZallaviaFolderBasePath(String cloudName) {
		return PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName + "/f/";
	}
	
	// Builds a SearchIndex entry for a backed up file

	protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement, ObjectId consId, String fsPath) {
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		searchIndex.setConsolidatedImageId(consId);
		searchIndex.setPresent(true);
		searchIndex.setCloudName(bluKryptElement.getCloudName());
		searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
		searchIndex.setFileName(bluKryptElement.getFileName());
		searchIndex.setFolder(false);
		searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
		// The index records the time the entry was built, not the file's own modification time.
		searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
		searchIndex.setFsPath(fsPath);
		searchIndex.setMiniCloud(false);
		searchIndex.setUserName(bluKryptElement.getUserName());
		searchIndex.setStatus("ACTIVE");
		return searchIndex;
	}

	/**
	 * Returns the day as dd-MM-yyyy, the separator, the current epoch milliseconds and then the
	 * md5 with nothing between them, so md5 "abc" at 123 ms gives a path ending "123abc".
	 */
	public static String getFsPath(String md5) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		String baseFolder = sdfDate.format(date) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + String.valueOf(date.getTime());
		String fileName = md5;
		return baseFolder + fileName;
	}

	/**
	 * Deletes the pending drive file record by id through the upload service; upload calls this
	 * for files already backed up.
	 */
	@Override
	public void removeDriveItem(String driveFileInfoId) {
		uploadService.removeFileInfoForAlreadyExists(driveFileInfoId);
	}
	
	/**
	 * Tries to fetch all the services that are defined in the spring context
	 * @return true if services are available, false otherwise
	 */
	public boolean initialize() {
		boolean success = true;
		// Without a context no bean can be looked up, so the method reports failure at once.
		if (CloudBackupController.getContext() == null) {
			logger.info("Application context not set!");
			return false;
		}
		try {

			if (backupService == null) {
				// getBean by name and type throws when no such bean exists, so failures normally
				// reach the catch below rather than the null checks.
				backupService = getContext().getBean("BackupServiceImpl", BackupService.class);
				if (backupService == null) {
					success = false;
					logger.error("failed to get backupService");
				}
			}

			if (utilService == null) {
				utilService = getContext().getBean("UtilServiceImpl", UtilService.class);
				if (utilService == null) {
					success = false;
					logger.error("failed to get utilService");
				}
			}

			if (uploadService == null) {
				uploadService = getContext().getBean("UploadService", UploadService.class);
				if (uploadService == null) {
					success = false;
					logger.error("failed to get chunkableUploadService");
				}
			}

			if (chunkableUploadService == null) {
				chunkableUploadService = getContext().getBean("ChunkableUploadService", ChunkableUploadService.class);
				if (chunkableUploadService == null) {
					success = false;
					logger.error("failed to get chunkableUploadService");
				}
			}

		} catch (Exception e) {
			// Any lookup failure makes the whole call return false, even when some services were
			// filled.
			logger.debug(e.getMessage());
			e.printStackTrace(System.out);
			success = false;
		}

		return success;
	}

	/**
	 * Body of the worker thread started by runOnce; it runs at most once per class loader.
	 */
	@Override
	public void run() {
		try {
			logger.info("Invoking storage service!");
			try {
				// Blocks until setApplicationContext releases the permit; the permit is never
				// released again.
				sem.acquire(1);
			} catch (InterruptedException e) {
				logger.error("Failed to acquire semaphore! ", e);
				e.printStackTrace();
			}
			Thread.sleep(100);

			logger.info("Invoking storage service!");
			// Passes this object as the storage service's bridge together with the util service; a
			// false result ends the thread without running the service.
			if (!StorageService.GETINST.initialize(this, utilService)) {
				logger.error("Failed to init storage service!");
				return;
			}
			ODBDownloadFile.Initialize();
			Thread.sleep(100);

			// When this returns, run() ends and destroy()'s join can complete.
			StorageService.GETINST.run();

			logger.info("^^^^^^^^^^^^^^DONE^^^^^^^^^^^^^^^^^^^");
		} catch (InterruptedException e) {
			logger.error("Woke up!", e);
		} catch (Exception e) {
			logger.error("Something bad happened while executing test", e);
		}
	}

	/**
	 * Downloads the file from the drive and uploads it to the backup
	 * 
	 * @param status
	 *            : Upload status
	 * @param fileProperties
	 *            : All the properties of the file to be uploaded
	 * @return : Status of file uploaded
	 */
	UploadStatus uploadAsync(UploadStatus status, Map<String, Object> fileProperties) {
		// Always reads cloud 1; its id and name are used for the device, token and path lookups
		// below.
		Cloud cloud = utilService.getCloud(1);
		String gatewayName = PCHelperConstant.getComponentName();

		// Fills the same header keys that upload and insertEntryForBackupFromBK read, with fixed
		// values for versions, flags, OS type and restart id.
		Map<String, String> parameters = new HashMap<String, String>();
		
		parameters.put("gatewayName", gatewayName);
		parameters.put("dedupifiedBackupId", "false");
		parameters.put("maxVersions", "10");
		parameters.put("is-base-folder", String.valueOf(false));
		parameters.put("is-folder", String.valueOf(false));
		parameters.put("is-exists", String.valueOf(true));
		// The batch id also names the temp folder that createFileInBackupPath creates.
		parameters.put("backupBatchId", (String) fileProperties.get("backupBatchId"));
		parameters.put("userUnderLegalHold", String.valueOf(true));		
		parameters.put("userName", (String) fileProperties.get("userName"));
		//deviceUUID and driveId is one and the same
		String deviceUUID = (String) fileProperties.get("deviceUUID");
		parameters.put("deviceUUID", deviceUUID);			
		parameters.put("file-path", (String) fileProperties.get("file-path"));
		parameters.put("file-name", (String) fileProperties.get("file-name"));
		parameters.put("driveFileInfoId", (String) fileProperties.get("driveFileInfoId"));
		
		parameters.put("odItemId", (String) fileProperties.get("itemID"));
		parameters.put("cloudName", cloud.getCloudName());
		
		parameters.put("prevGatewayName", gatewayName);
		parameters.put("osType", "Android");
		parameters.put("restartId", String.valueOf(0));
		// isFullBackup must be present; a missing value throws here, outside any try, and the
		// exception reaches the caller.
		parameters.put("isFullBackup", Boolean.valueOf(fileProperties.get("isFullBackup").toString()).toString());

		File tempFilePath;
		try {
			// The temp name is the drive file name plus ".tmp", which createFileInBackupPath
			// checks stays inside the batch folder.
			tempFilePath = createFileInBackupPath(parameters, cloud.getCloudName(), (String) fileProperties.get("file-name") + ".tmp");
			File temp = new File(tempFilePath.getAbsolutePath());
			// The "modified" header comes from the temp file just created, not from the drive
			// item.
			parameters.put("modified", String.valueOf(temp.lastModified()));
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return new UploadStatus((String) fileProperties.get("itemID"), false, -1);
		}

		// Each failure from here on deletes the temp file and returns a failed status with code -1
		// for the item id.
		String accessToken= utilService.getAccessTokenForODBBackup(cloud.getCloudId());
		if(StringUtils.isEmpty(accessToken)){
			logger.error("....Token not mapped....");
			tempFilePath.delete();
			return new UploadStatus((String) fileProperties.get("itemID"), false, -1);
		}		
		
		logger.debug("....deviceUUID available... "+deviceUUID);
		InputStream inputStream;
		try {
			IGraphServiceClient graphClient = getGraphClient(accessToken);
			// The device UUID is used as the drive id, and the item id selects the item whose
			// content is downloaded.
			IDriveRequestBuilder drives = graphClient.drives(deviceUUID);
			IDriveItemStreamRequestBuilder content = drives.items((String) fileProperties.get("itemID")).content();
			inputStream = content.buildRequest().get();
		} catch (Exception e) {
			// A failed download is a failed item, like the failures above.
			logger.error("Failed to download the item from the drive", e);
			tempFilePath.delete();
			return new UploadStatus((String) fileProperties.get("itemID"), false, -1);
		}

		logger.debug(tempFilePath.getAbsolutePath() + "................." + inputStream);
		Path target = Paths.get(tempFilePath.getAbsolutePath());
		try {
			// Replaces the empty temp file with the downloaded content; finally closes the
			// download stream whether or not the copy succeeded.
			Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e1) {
			// A download cut short, or a full disk, leaves a partial copy: the item has failed.
			logger.error("Failed to copy the item from the drive", e1);
			tempFilePath.delete();
			return new UploadStatus((String) fileProperties.get("itemID"), false, -1);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		
		// Collects the chunk checksums upload reports; it is not read after the call.
		List<String> chunkMd5s = new LinkedList<String>();
		try (FileInputStream is = new FileInputStream(tempFilePath);) {
			try{
				// Hashes the whole downloaded file; if hashing fails the "fileMD5" header is left
				// unset and the upload continues.
				String md5 = MD5Generator.generateMD5OfFile(new File(tempFilePath.getAbsolutePath()));
				logger.debug(tempFilePath.getAbsolutePath() + "...md5 value calculation after downloading..... " + md5 );
				parameters.put("fileMD5", md5);
			}catch (Exception e1) {
				logger.error("MD5 computation failed", e1);
			}
			// Size is read from the temp file after the copy, so it matches the bytes actually
			// downloaded.
			parameters.put("file-size", String.valueOf(Files.size(tempFilePath.toPath())));

			logger.debug("Going to launch read");
			// Upload the downloaded file
			int statusval = upload(parameters, is, 1, chunkMd5s, cloud);
			logger.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

			boolean isSuccess = false;
			if (statusval == 200) {
				isSuccess = true;
			}
			return new UploadStatus((String) fileProperties.get("itemID"), isSuccess, statusval);
		} catch (Exception e) {			
			logger.error("Failed to get the file in right path!", e);
			// On an unexpected exception the status passed in is returned unchanged, which
			// notifyService builds as a success with code 0.
			return status;
		} finally {
			// The downloaded copy has been cut into chunks by now.
			tempFilePath.delete();
		}
	}

	/**
	 * Notify the service to back up the file described by the properties.
	 * Returns a completed future with the status of the upload.
	 * 
	 * @param fileProperties
	 *            All the properties of the file to be uploaded
	 * @param buffer
	 *            An input stream for the file
	 * @return : Status of the file
	 */
	@Override
	public CompletableFuture<UploadStatus> notifyService(Map<String, ? super Object> fileProperties, InputStream buffer) {

			// Fallback status keyed by the message id; it is returned only if uploadAsync hits its
			// outer catch.
			UploadStatus status = new UploadStatus((String) fileProperties.get("messageID"), true, 0);
			CompletableFuture<UploadStatus> statusWhenDone = new CompletableFuture<>();
			// The upload runs on the calling thread, so the future below is already complete when
			// returned and callers never wait on it.
			UploadStatus newStatus = uploadAsync(status, (Map) fileProperties);
			statusWhenDone.complete(newStatus);
			return statusWhenDone;
	}

	/**
	 * Returns the util service's drive file list; cloudId is not passed to it.
	 */
	@Override
	public List<DriveFileInfo> getDriveFileInfoList(int cloudId) {

		return utilService.getDriveFileInfoList();
	}

	/**
	 * Builds a new Graph client per call, authenticated with this access token and pointed at the
	 * configured service root.
	 */
	private IGraphServiceClient getGraphClient(String accessToken) {
		Graph graph = Graph.getInstance(accessToken);
		IGraphServiceClient graphClient = GraphServiceClient.builder().authenticationProvider(graph).buildClient();
		graphClient.setServiceRoot(PCHelperConstant.getGraphServiceRoot());
		return graphClient;
	}
	
	/**
	 * Delegates deletion of the batch by id and policy name to the util service.
	 */
	@Override
	public void deleteBatchFromOdServer(ObjectId id, String policyName) {
		utilService.deleteBatchFromOdServer(id, policyName);
	}

	/**
	 * Lists batches by policy name only; cloudId is not passed on.
	 */
	@Override
	public List<BackupBatch> getBatchList(int cloudId, String policyName) {
		return utilService.getBatchList(policyName);
	}

	/**
	 * Lists the drive file infos recorded for one batch id; cloudId is not passed on.
	 */
	@Override
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
		return utilService.getDriveFileInfoFromListForBatchId(batchId);
	}

}
