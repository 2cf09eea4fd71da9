/*
 * Receives backup uploads as multipart request bodies split on a fixed boundary, writes each part
 * to a temporary file, decodes it from Base64 and passes chunk data to ChunkableUploadService
 * before recording backup entries, chunk locations and storage use through the services. Backups
 * are admitted through a map from device key to last-activity time kept in MemoryStore. The
 * handshake expires idle entries and admits a device while the map is under the configured
 * overload limit, and each uploaded part refreshes its device's entry. Re-backup uploads handle
 * parts the same way but take the backup id from the headers and reconcile the size of an existing
 * image. Smaller endpoints delete a backup file, answer pings, update a restart id and write test
 * or report files.
 */
package com.pg.controller;

import com.mongodb.MongoException;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.SearchIndex;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.FileInfo;
import com.pg.element.BackupElement;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Spring MVC controller whose handlers report results only through the status code set on the
 * HttpServletResponse, not through returned views.
 */
@Controller
public class UploadController extends BaseController {
	/**
	 * Key suffix for a gateway type that is neither Full nor Incremental; with it, isBackupAllowed
	 * does not try to replace another backup once the limit is reached.
	 */
	public static final String HYPHEN_BOTH = "-Both";
	private static Logger logger = LoggerFactory
			.getLogger(UploadController.class);
	/**
	 * MemoryStore key of a Boolean running flag; when it is present and false,
	 * uploadMultiPartFiles refuses the request with 502 at the next part.
	 */
	private static final String IS_TOMCAT_RUNNING = "isTomcatRunning";

	@Autowired
	private UploadService uploadService;
	@Autowired
	private ChunkableUploadService chunkableUploadService;
	@Autowired
	private BackupService backupService;

	@Autowired
	private UtilService utilService;

	private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";
	private static final String DIRECT_CALL_STORAGE_LIMIT = " direct call .... storage limit .......";
	/**
	 * MemoryStore key of an Integer counting entries registered by insertEntryForBackupFromBK; in
	 * this class it is read only to be incremented.
	 */
	private static final String UPLOAD_COUNT = "uploadCount";
	/**
	 * MemoryStore key of the map from device key (device UUID plus -FULL or -INCRE) to the last
	 * time in milliseconds that key was admitted or active.
	 */
	private static final String DEVICEUUID_MAP_IN_MEMSTORE = "deviceUUIDMapInMemstore";
	/**
	 * Suffixes appended to a device UUID to form device-map keys; updateInterruptedBackup gets the
	 * UUID back by cutting at the last hyphen.
	 */
	private static final String HYPHEN_FULL = "-FULL";
	private static final String HYPHEN_INCRE = "-INCRE";

	/**
	 * Optional header copied into the FileInfo of a re-backup as its server backup job id.
	 */
	private static final String JOB_ID = "JobId";

	private static final String CHUNK = "chunk";

	private static final String UNABLE_TO_DELETE = " unable to delete ... ";

	private static final String PG_OVERLOAD_LIMIT_REACHED = " PG OVERLOAD limit reached ..... ";

	private static final String ALREADY_EXISTS = "ALREADY_EXISTS";

	private static final String BATCH_ID_LOG = "##batch id >>>>";

	/**
	 * Header that marks a part as one chunk of a larger file; when absent the part is treated as
	 * not a chunk.
	 */
	private static final String IS_A_CHUNK_FILE = "isAChunkFile";

	private static final String PARACLOUD_CLOUD = "/paracloud/cloud/";

	private static final String BACKUP_ID = "backupId";

	private static final String FALSE = "false";

	/**
	 * Header that marks a part as a whole file; when absent it counts as true, so a part that sets
	 * neither header is handled as a normal file.
	 */
	private static final String IS_NORMAL_FILE = "isNormalFile";

	/**
	 * Batch error codes checked in uploadMultiPartFiles: a batch carrying the stopped code gets
	 * 429 and one carrying the paused code gets 428.
	 */
	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";

	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";

	/**
	 * Accepts a multipart backup upload for cloud 1. For each part it checks the running flag, the
	 * device (first part only), the batch's stopped or paused state, the user quota and the disk
	 * space, and answers each failed check with its own status and an early return. A part that
	 * passes is stored through upload. After the last part the backup log and batch totals are
	 * updated, and the status ends at 200 when the loop completes and any part stored data.
	 */
	@RequestMapping(value = "/upload/files/all", method = RequestMethod.POST)
	public void uploadMultiPartFiles(HttpServletRequest request,
			HttpServletResponse httpResponse) {
		logger.debug("Start multipart file DEBUG.........");
		// Fixed boundary the client must use; MultipartStream searches for it between parts
		// instead of taking it from the Content-Type header.
		String boundary = "--PARABLUEOF";
		byte[] boundaryBytes = boundary.getBytes();

		String deviceUUID = "";
		String batchId = "";
		InputStream in = null;
		Map<String, String> headerMap = null;
		int response = 0;
		long startTimeStamp = System.currentTimeMillis();
		try {
			in = new BufferedInputStream(request.getInputStream(), 10240);
			MultipartStream multipartStream = new MultipartStream(in, boundaryBytes,
					4096);
			// skipPreamble returns false when no boundary is found; the loop then never runs and
			// only the batch and overview update below takes place, with zero totals.
			boolean nextPart = multipartStream.skipPreamble();
			logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
			boolean isFirstPart = false;
			int totalNoOfFiles = 0;
			long totalSize = 0;
			// Every part is handled against cloud 1, whose id and name are fetched once for the
			// whole request.
			Cloud cloud = utilService.getCloud(1);
			Device device = null;
			int cloudId = cloud.getCloudId();
			String cloudName = cloud.getCloudName();
			String userName = "";
			boolean isFullBackup = false;
			boolean anySuccessUpload = false;
			List<BackupFile> failedList = new ArrayList<>();
			long totalSizeToUpload = 0;
			while (nextPart) {
				String header = multipartStream.readHeaders();
				logger.debug(header + " header:");
				headerMap = parseHeader(header);
				// Checked for every part, so a stop that begins while a request is streaming takes
				// effect at its next part; a missing flag means running.
				boolean isTomcatRunning = true;
				if (MemoryStore.get(IS_TOMCAT_RUNNING) != null) {
					isTomcatRunning = (Boolean) MemoryStore
							.get(IS_TOMCAT_RUNNING);
				}
				logger.debug("........Is tomcat running........."
						+ isTomcatRunning);
				if (!isTomcatRunning) {
					httpResponse.setStatus(502);
					logger.error("..Tomcat is going to be stopped.. so not accepting backup....");
					return;
				}
				// Only the first part supplies deviceUUID, backupBatchId and userName; later parts
				// reuse them, so all parts of one request are recorded against one device and
				// batch.
				if (!isFirstPart) {
					deviceUUID = headerMap.get("deviceUUID");
					batchId = headerMap.get("backupBatchId");
					device = utilService.getDeviceForUUID(cloudId, deviceUUID);
					if (device == null) {
						httpResponse.setStatus(400);
						logger.error(userName + "...Invalid device......"
								+ deviceUUID);
						return;
					}
					isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
					logger.debug("valof...batchid." + batchId + "..."
							+ "-1".equals(batchId));
					// An empty or -1 batch id is answered with 502, the same status the handshake
					// uses when the overload limit is reached.
					if (StringUtils.isEmpty(batchId)
							|| "-1".equals(batchId)) {
						logger.debug("#$#$... batchid -1... " + batchId
								+ "...device..." + deviceUUID);
						httpResponse.setStatus(502);
						logger.error(PG_OVERLOAD_LIMIT_REACHED);
						return;
					}
					userName = headerMap.get("userName");
					isFirstPart = true;
				}

				// The batch is read again for each part, so a stop or pause recorded while the
				// request is streaming is seen at the next part.
				BackupBatch backupBatch = utilService.getBackupBatchById(
						cloudId, batchId);
				if (backupBatch != null
						&& org.apache.commons.lang.StringUtils.isNotEmpty(backupBatch.getErrorCode())
						&& (backupBatch.getErrorCode().equals(
								STOPPED_BACKUP_ERROR_CODE) || backupBatch
								.getErrorCode().equals(
										PAUSED_BACKUP_ERROR_CODE))) {
					if (backupBatch.getErrorCode().equals(
							STOPPED_BACKUP_ERROR_CODE)) {
						httpResponse.setStatus(429);
					} else {
						httpResponse.setStatus(428);
					}
					if (in != null) {
						in.close();
					}
					return;
				}
				// Refreshes this device's activity time, so updateInterruptedBackup does not treat
				// a long streaming upload as idle.
				updateDeviceMapForChunk(deviceUUID, isFullBackup);
				// The quota check uses the file-size declared in the part headers, converted to MB
				// by getFileSizeInMb, not the number of bytes actually received.
				double fileSizeInMb = getFileSizeInMb(headerMap);
				boolean isUserStorageLimitReached = utilService
						.isUserStorageLimitReached(1,
								fileSizeInMb, userName, deviceUUID);
				logger.debug(DIRECT_CALL_STORAGE_LIMIT
						+ isUserStorageLimitReached);
				if (isUserStorageLimitReached) {
					// 449 reports a full user quota; a warning mail carrying the user's storage
					// limit is sent to admins before returning.
					httpResponse.setStatus(449);
					sendWarningMail(
							headerMap,
							utilService.userStorageLimit(cloudId, cloudName,
									device), device.getDeviceName());
					logger.error(userName + USER_STORAGE_LIMIT_REACHED);
					return;
				}
				String fileSizeInString = headerMap
						.get("file-size");
				// Compares the declared size with the free space on the mount point; see
				// checkMachineStorage.
				boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
				if (isMachineStorageReached) {
					httpResponse.setStatus(507);
					logger.error(userName + "...Server disk full...");
					return;
				}

				logger.debug("...valueof BatchID&...." + batchId + "...");
				// Preset to 500 so that any path in upload that returns without setting a status
				// leaves the request marked as failed.
				httpResponse.setStatus(500);
				response = upload(headerMap, multipartStream, httpResponse,
						cloudId, device, failedList);
				// upload returns 400 when no backup id came back or the interim save failed; the
				// whole request stops here and skips the backup log and batch update below.
				if (response == 400) {
					httpResponse.setStatus(500);
					return;
				}
				// 203 is upload's answer for a chunk of a file, so a request that carries only
				// chunks still counts as having stored data.
				if (anySuccessUpload == false && (response == 200 || response == 203)) {
					anySuccessUpload = true;
				}
				String isChunkOfAFile = FALSE;
				if (headerMap.get(IS_A_CHUNK_FILE) != null) {
					isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);
				}
				boolean isChunkOfFile = Boolean.parseBoolean(isChunkOfAFile);
				// Files and bytes are counted only for non-chunk parts that returned 200; parts
				// answered ALREADY_EXISTS also return 200 and are counted.
				if (response == 200 && !isChunkOfFile) {
					totalNoOfFiles++;
					long fileSize = Long
							.parseLong(headerMap
									.get("file-size"));
					totalSize += fileSize;
				}
				// The batch's own total, when non-zero, is passed on to the overview update; the
				// last non-zero value read across the parts is the one used.
				if (backupBatch != null && backupBatch.getTotalSizeToUpload() != 0) {
					totalSizeToUpload = backupBatch.getTotalSizeToUpload();
				}
				logger.debug("Upload response code#####....." + response);
				nextPart = multipartStream.readBoundary();
			}
			// The backup log is written from the last part's headers together with the failed
			// parts collected by upload, and 200 replaces whatever status the last part set.
			if (anySuccessUpload == true) {
				updateBackupLog(headerMap, false, failedList);

				httpResponse.setStatus(200);
			}
			logger.debug("[backupBatch][" + userName + "][" + deviceUUID + "]["
					+ batchId + "][" + startTimeStamp + "]["
					+ System.currentTimeMillis() + "]");
			// Runs whether or not any part succeeded and adds the counted files and bytes to the
			// batch and the device overview.
			utilService.updateBackBatchAndOverview(cloudId, batchId,
					totalNoOfFiles, totalSize, deviceUUID, totalSizeToUpload);

		} catch (IOException e) {
			// On a read or write failure the batch's temporary chunk folder is deleted, but only
			// when batchId is set and the folder resolves inside the temp chunk path.
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			httpResponse.setStatus(500);
			String path = PCHelperConstant.getMntTempChunkPath() + batchId;
			File deletePath = new File(path);
			if (!StringUtils.isEmpty(batchId) && deletePath.exists()
					&& isInsideFolder(PCHelperConstant.getMntTempChunkPath(), deletePath)) {
				try {
					FileUtils.forceDelete(deletePath);
					FileUtils.deleteDirectory(deletePath);
				} catch (IOException e1) {
					logger.debug(UNABLE_TO_DELETE + e1);
					logger.error(UNABLE_TO_DELETE + deletePath.getName()
							+ "....." + deletePath.getPath() + "  ...  "
							+ e1.getMessage());

				}
			}
			logger.error(
					batchId + ".....IOException While Uploading Multipart Files :"
							+ e.getMessage());
		} catch (DataAccessResourceFailureException | MongoException e) {
			// Database failures end with 500 and return without the temp-folder cleanup done in
			// the IOException branch.
			logger.debug("................Inside DataAccessResourceFailureException..."
					+ e.getMessage());
			httpResponse.setStatus(500);
			return;
		} catch (Exception e) {
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			httpResponse.setStatus(500);
			logger.error(".....Exception While Uploading Multipart Files :"
					+ e.getMessage());
		}
		logger.debug("End multipart file.........DEBUG");
	}

	/**
	 * Stores one part and reports its outcome as a code: 203 for a chunk of a file, 200 for a
	 * saved or already existing file entry, 400 when no backup id comes back or the interim save
	 * fails, and 500 on any exception. The body is written to a temp file before decoding, so the
	 * multipart stream already stands at the next boundary when the data is processed. Failed
	 * parts are added to failedList, and an exception also deletes the backup entry for backupId.
	 */
	private int upload(Map<String, String> headerMap,
			MultipartStream multipartStream, HttpServletResponse httpResponse,
			int cloudId, Device device, List<BackupFile> failedList) {
		String backupId = "";
		String cloudName = "";
		String batchId = "";
		try {
			String deviceUUID = headerMap.get("deviceUUID");
			BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile = FALSE;
			String md5 = headerMap
					.get("fileMD5");
			String checkSum = md5;
			String isCompressed = headerMap.get("isCompressed");
			String isNormalFile = "true";
			if (headerMap.get(IS_A_CHUNK_FILE) != null) {
				isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);

			}
			if (headerMap.get(IS_NORMAL_FILE) != null) {
				isNormalFile = headerMap.get(IS_NORMAL_FILE);

			}
			logger.debug(BATCH_ID_LOG + batchId);

			// Chunk names come from the fileChunkNames header; for a chunk header part the list is
			// replaced by the names read from the body.
			List<String> list = getChunkNames(headerMap);
			cloudName = bluKryptElement.getCloudName();
			String orgChunkName;
			// Temp file name: the file MD5 for a normal file, the chunk name for a chunk, and a
			// fixed name for a chunk header part; isNormalFile wins when both flags are true.
			if (Boolean.parseBoolean(isNormalFile)) {
				orgChunkName = checkSum;
			} else if (Boolean.parseBoolean(isChunkOfAFile)) {
				orgChunkName = chunkFileName;
			} else {
				orgChunkName = "chunkHeader";
			}
			// createFileInBackupPath throws IOException when the name would resolve outside the
			// batch temp folder, and the catch below turns that into 500.
			File tempFilePath = createFileInBackupPath(headerMap, cloudName,
					orgChunkName + ".tmp");
			OutputStream restoreFileOutput = new FileOutputStream(tempFilePath);
			multipartStream.readBodyData(restoreFileOutput);
			restoreFileOutput.flush();
			restoreFileOutput.close();
			// Decodes Base64 while reading (false selects decoding); the temp file on disk holds
			// the still-encoded bytes.
			Base64InputStream stream = new Base64InputStream(
					new FileInputStream(tempFilePath), false);
			String indexPath = "";
			logger.debug("index path" + indexPath);

			// Chunks and normal files are streamed on to ChunkableUploadService with an empty
			// index path.
			if (Boolean.parseBoolean(isChunkOfAFile)
					|| Boolean.parseBoolean(isNormalFile)) {
				ChunkFileElement chunkFileElement = createChunkFileElement(
						deviceUUID, bluKryptElement, chunkFilechecksum,
						chunkFileName, checkSum, list);
				
				String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName,
						bluKryptElement.getGatewayName(), stream,
						chunkFileElement, osType, indexPath,batchId);

			} else if (stream != null) {
				// the body of a chunk header part is the comma separated list of chunk names
				list.clear();
				StringWriter writer = new StringWriter();
				IOUtils.copy(stream, writer);
				String chunkList = writer.toString();
				list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
				// The MD5 of the raw comma list replaces fileMD5 in headerMap, so the backup entry
				// and any failed-file record for this part carry it. Example: body "c1,c2" gives
				// the list [c1, c2] and fileMD5 = MD5 of "c1,c2".
				checkSum = MD5Generator.generateMD5OfString(chunkList);
				headerMap.put(
						"fileMD5",
						checkSum);
				if(tempFilePath.exists()){
					tempFilePath.delete();
				}
			}

			// A chunk part ends here with 203, and no backup entry is created for it.
			if (Boolean.parseBoolean(isChunkOfAFile)) {
				logger.debug(BATCH_ID_LOG + batchId
						+ " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
				closeInputStreamAndDelTempFile(tempFilePath, stream);
				return 203;
			}
			logger.debug(" Before calling insert query not chunkable ...........");
			// Creates the backup entry from the part headers; on an exception inside, the freshly
			// constructed element is returned and the bkpId check below decides the outcome.
			FileUploadDetailsElement fileUploadDetailsElement = insertEntryForBackupFromBK(
					headerMap, cloudName, bluKryptElement.getUserName(),
					device, list, batchId, tempFilePath, stream);
			backupId = fileUploadDetailsElement.getBkpId();
			if (org.apache.commons.lang.StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
				httpResponse.setStatus(500);
				closeInputStreamAndDelTempFile(tempFilePath, stream);
				return 400;
			}
			httpResponse.setStatus(200);
			// ALREADY_EXISTS in place of an id is answered with 200 without moving chunks or
			// saving file info.
			if (ALREADY_EXISTS.equalsIgnoreCase(fileUploadDetailsElement
					.getBkpId())) {
				closeInputStreamAndDelTempFile(tempFilePath, stream);
				return 200;
			}
			// A file sent without chunk names is stored as a single chunk named by its checksum.
			if (CollectionUtils.isEmpty(list)) {
				logger.debug(BATCH_ID_LOG + batchId
						+ " List is empty sooo adding md5checksum" + checkSum);
				list.add(checkSum);
			}
			if (!org.apache.commons.lang.StringUtils.isEmpty(fileUploadDetailsElement.getBkpId())) {
				FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, list);
				boolean isFullBackup = isFullBackupEnabled(headerMap);
				if (isFullBackup) {
					fileInfo.setFullBackup(true);
				}
                fileInfo.setRebackupFile(false);
				// Moves the chunks into the batch upload folder, updates storage use and saves the
				// FileInfo; a false result removes the backup entry again and records the part as
				// failed.
				boolean saveSuccess = saveToInterimDb(fileInfo, cloudName,
						fileUploadDetailsElement, batchId, bluKryptElement,
						chunkFilechecksum, isCompressed, list);
				if (!saveSuccess) {
					uploadService.removeBackupFile(cloudId, backupId,device.getDestCollection());
					addFailedFileList(headerMap, failedList);
					httpResponse.setStatus(500);
					closeInputStreamAndDelTempFile(tempFilePath, stream);
					return 400;
				}

				httpResponse.setStatus(200);
				logger.debug(BATCH_ID_LOG + batchId
						+ " End of uploading multi part file..........."
						+ backupId);
				logger.debug(".. start of adding search index...." + md5);
				bluKryptElement.setDeviceUUID(device.getDeviceUUID());

				closeInputStreamAndDelTempFile(tempFilePath, stream);
				// Deletes the temp file's parent, the batch temp folder, with everything in it;
				// createFileInBackupPath recreates the folder for the next part.
				delTempfolder(tempFilePath);
				return 200;
			} else {
				logger.error(BATCH_ID_LOG + batchId
						+ " Unable to get backupid from EBMS .. ");
				addFailedFileList(headerMap, failedList);
				httpResponse.setStatus(500);
				closeInputStreamAndDelTempFile(tempFilePath, stream);
				return 500;
			}

		} catch (Exception e) {
			// On any exception the backup entry for backupId is deleted; backupId is still empty
			// when the failure happened before the entry was created.
			if (device != null) {
				utilService.deleteBackupFile(cloudId, backupId, device);
			}
			httpResponse.setStatus(500);
			logger.trace("" + e);
			addFailedFileList(headerMap, failedList);
			logger.error(BATCH_ID_LOG + batchId
					+ " Exception While Uploading :" + e.getMessage());
			return 500;
		}
	}

	/**
	 * Folder of a cloud under the mount point, built as mount point + cloudName + "/f/".
	 */
	public static String getPropertyFileValueZallaviaFolderBasePath(
			String cloudName) {
		return PCHelperConstant.getPropertyFileValueParacloudMountPoint()
				+ cloudName + "/f/";
	}

	/**
	 * Builds an active, non-folder backup search index entry from the element; the size is stored
	 * as a string and the modified time is the current time, not the file's own time.
	 */
	protected SearchIndex formSearchIndex(int cloudId,
			BluKryptElement bluKryptElement, ObjectId consId, String fsPath,
			ObjectId deviceId) {
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		searchIndex.setConsolidatedImageId(consId);
		searchIndex.setPresent(true);
		searchIndex.setCloudName(bluKryptElement.getCloudName());
		searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
		searchIndex.setFileName(bluKryptElement.getFileName());
		searchIndex.setFolder(false);
		searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
		searchIndex.setLastModifiedTime(String.valueOf(System
				.currentTimeMillis()));
		searchIndex.setFsPath(fsPath);
		searchIndex.setMiniCloud(false);
		searchIndex.setUserName(bluKryptElement.getUserName());
		searchIndex.setStatus("ACTIVE");
		searchIndex.setBackup(true);
		searchIndex.setDeviceUUID(bluKryptElement.getDeviceUUID());
		searchIndex.setDeviceId(deviceId);
		return searchIndex;
	}

	/**
	 * Builds a relative storage path from the current day-month-year, the path separator constant,
	 * the current epoch milliseconds and then the md5 directly after the milliseconds.
	 */
	public static String getFsPath(String md5) {
		// A formatter is made on each call, so concurrent requests never share a SimpleDateFormat,
		// which is not thread-safe.
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		Date now = new Date();
		String baseFolder = sdfDate.format(now) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ String.valueOf(now.getTime());
		String fileName = md5;
		return baseFolder + fileName;
	}

	/**
	 * Re-backup variant of saveToInterimDb: the chunk move and renaming are the same, but sizes
	 * are reconciled against the existing image through updateSizeForRebackup instead of
	 * updateStorageUtilization, the FileInfo is flagged with reducePGSize false, and it is saved
	 * only when that image was found.
	 */
	private boolean saveToInterimDbForRebkp(FileInfo fileInfo, Cloud cloud,
			String batchId, BluKryptElement bluKryptElement,
			String chunkFilechecksum, String isCompressed,
			List<String> list, Device device) throws IOException {
		String deviceUUID = fileInfo.getDeviceUUID();
		List<String> orgChunks = list;
		if (!org.apache.commons.lang.StringUtils.isEmpty(isCompressed)) {
			fileInfo.setCompressed(Boolean.valueOf(isCompressed));
		}
		fileInfo.setBatchId(batchId);
		String chunkPath = getUploadFilePath(deviceUUID,
				cloud.getCloudName(), batchId);

		// Chunks are taken from the device's temp chunk folder and moved under the batch upload
		// path; returned names may carry a _n suffix when the plain name was already taken.
		List<String> destChunkNames = moveFilesFromTmpPath(deviceUUID,
                orgChunks, chunkPath);

		fileInfo.getChunkFiles().clear();
		fileInfo.getChunkFiles().addAll(destChunkNames);
		// When a chunk file checksum is present, each stored name gets ".<backupId>" appended and
		// the list is sorted; see getBackupIdAppendedToChunks.
		if (!org.apache.commons.lang.StringUtils.isEmpty(chunkFilechecksum)) {
			List<String> resChunkList = getBackupIdAppendedToChunks(
					destChunkNames, fileInfo.getId());
			fileInfo.getChunkFiles().clear();
			fileInfo.getChunkFiles().addAll(resChunkList);
		}
		fileInfo.setGatewayName(bluKryptElement.getGatewayName());
		fileInfo.setReducePGSize(false);
		boolean sucess=updateSizeForRebackup(fileInfo, cloud, device,deviceUUID);
		if(sucess){
			return uploadService.saveFileInfo(cloud.getCloudName(),
					bluKryptElement.getUserName(), fileInfo);
		}
		return true;
	}

	/**
	 * Returns true exactly when the FileInfo has an id and the backup image with that id is found
	 * on the device. When that image has a non-zero size and the new size in KB, rounded up,
	 * differs, the image gets the new KB and byte sizes and the used storage is adjusted by the
	 * difference. Example: stored 100 KB and a new size of 150000 bytes give ceil(146.48) = 147 KB
	 * and a delta of +47 for both storage figures.
	 */
	private boolean updateSizeForRebackup(FileInfo fileInfo, Cloud cloud,
			Device device,String deviceUUID) {
		boolean sucess=false;
		if(fileInfo!=null && !org.apache.commons.lang.StringUtils.isEmpty(fileInfo.getId()) ){
		// new ObjectId throws IllegalArgumentException for an id that is not a 24-digit hex
		// string, and reupload's catch turns that into 500.
		BackUpImage backupImage=uploadService.getBkpFileByIdAndDevice(cloud.getCloudId(), new ObjectId(fileInfo.getId()), device);
		if(backupImage!=null){
		 sucess=true;	
			 // A stored size of zero is left as it is and no delta is applied, while the method
			 // still reports the image as found.
			 if(backupImage.getSize()!=0L){
				 long privBkpImageSize=backupImage.getSize();
			long filesizeInKB = (long) Math
					.ceil((double) fileInfo.getSize() / 1024);
			logger.debug("...filesizeInKB..."+filesizeInKB+"...privBkpImageSize..."+privBkpImageSize);
			if(filesizeInKB!=backupImage.getSize()){
			backupImage.setSize(filesizeInKB);
			backupImage.setSizeInBytes(fileInfo.getSize());
			logger.debug("..updated size in bytes...");
			uploadService.saveImageToBackUp(cloud.getCloudId(), backupImage, device);
			long deltaChangeInSize=filesizeInKB-privBkpImageSize;
			utilService.updateStorageUtilized(1,
					deviceUUID, deltaChangeInSize,deltaChangeInSize,null);
			}
		}
	}else{
		logger.debug("...bkpImage not found..."+fileInfo.getId()+"..."+device.getDeviceUUID());
	}
	}
		return sucess;
	}


	/**
	 * Maps the gatewayType header to a key suffix, ignoring case: Incremental gives -INCRE, Full
	 * gives -FULL, and null or any other value gives -Both.
	 */
	private String getBluKryptBackupType(String gatewayHeader) {
		String gatewayType = Optional.ofNullable(gatewayHeader).orElse(
				HYPHEN_BOTH);
		if ("Incremental".equalsIgnoreCase(gatewayType)) {
			gatewayType = HYPHEN_INCRE;
			logger.debug("Set Gateway Type INCRE");
		} else if ("Full".equalsIgnoreCase(gatewayType)) {
			logger.debug("Set Gateway Type FULL ..Recived : " + gatewayType);
			gatewayType = HYPHEN_FULL;
		} else {
			gatewayType = HYPHEN_BOTH;
		}
		return gatewayType;
	}

	/**
	 * Chunk folder for a device's upload: default upload path for the cloud + deviceUUID, then
	 * separator + batchId when batchId is not empty, then separator + "chunk".
	 */
	private String getUploadFilePath(String deviceUUID, String cloudName,
			String batchId) {
		String deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID;
		if (!org.apache.commons.lang.StringUtils.isEmpty(batchId)) {
			deviceTempPath = PCHelperConstant
					.getPropertyFileValueDefaultUploadPath(cloudName)
					+ deviceUUID
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		}
		return deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
	}

	/**
	 * Hands the decoded part stream and the chunk element to
	 * ChunkableUploadService.uploadChunkableFileToBackUp, which reads the stream.
	 */
	private void checkNThrottleAndUploadFileV2(String cloudName,
			String gatewayName, InputStream inputStream,
			ChunkFileElement chunkFileElement, String osType, String indexPath,String batchId)
			throws InterruptedException {
		chunkableUploadService.uploadChunkableFileToBackUp(cloudName,
				inputStream, chunkFileElement, osType, false, indexPath,batchId);
	}

	/**
	 * True when the declared size would use up all free space on the mount point's file system.
	 * Example: 5000 bytes free and a 5000-byte file leave 0, which counts as full. A missing or
	 * non-numeric file-size header throws NumberFormatException.
	 */
	private boolean checkMachineStorage(String fileSizeInString) {
		File file = new File(
				PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		long incomingFileSize = Long.parseLong(fileSizeInString);
		long availableSpaceInServer = file.getFreeSpace();

		logger.debug("Total space for this machine.." + file.getTotalSpace()
				+ "FREE_SIZE" + file.getFreeSpace() + "incoming File Size:"
				+ incomingFileSize);
		if (availableSpaceInServer - incomingFileSize <= 0) {
			logger.debug("Space in server is exceeded........");
			return true;
		}
		return false;
	}

	/**
	 * Deletes one backup file identified by query parameters; 400 for a missing backupId or when
	 * no matching file exists, 500 on any exception.
	 */
	@RequestMapping(value = "/delete/file", method = RequestMethod.GET)
	public void deleteFile(HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("Entering BlukryptBuilder deleteFile  ");
		try {
			String cloudName = request.getParameter("cloudName");
			String userName = request.getParameter("userName");
			String gatewayName = request.getParameter("gatewayName");
			String backupId = request.getParameter(BACKUP_ID);
			if (org.apache.commons.lang.StringUtils.isEmpty(backupId)) {
				response.setStatus(400);
				return;
			}

			BackupFile backupFile = uploadService.getBackupFile(userName,
					cloudName, backupId, gatewayName);
			if (backupFile == null) {
				response.setStatus(400);
				return;
			}

			uploadService.deleteBackupFile(userName, cloudName, backupId,
					gatewayName);
			response.setStatus(200);
		} catch (Exception e) {
			response.setStatus(500);
			logger.error("@@@@ Error while trying to delete files  " + e);
		}

	}

	/**
	 * Liveness check that answers 200 on every call.
	 */
	@RequestMapping(value = "/ping/", method = RequestMethod.GET)
	public void pingCloud(HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("Entering Privacy Gateway ping  ");
		response.setStatus(200);

	}

	/**
	 * Decides whether a device may start a backup: an unknown device gets 400; otherwise idle
	 * device entries are expired and the overload check answers 200 or 502. Any exception is also
	 * answered with 502.
	 */
	@RequestMapping(value = "/confirm/handshake", method = RequestMethod.GET)
	public void handshake(HttpServletRequest request,
			HttpServletResponse response) {
		logger.debug("Entering /confirm/handshake ");
		try {
			String deviceUUID = request.getHeader("deviceUUID");
			int cloudId=1;
			Device device = utilService.getDeviceForUUID(cloudId,
					deviceUUID);
			if (device == null) {
				response.setStatus(400);
				logger.error("...Invalid device......" + deviceUUID);
				return;
			}
			boolean isFullBackup = isDeviceFullBackup(cloudId, deviceUUID);
			String gatewayHeader = request.getHeader("gatewayType");
			String gatewayType = getBluKryptBackupType(gatewayHeader);
			// Expiring idle entries before the check frees slots held by other devices that
			// stopped sending without finishing.
			updateInterruptedBackup(cloudId, deviceUUID);
			boolean isBackupAllowed = isBackupAllowed(deviceUUID, gatewayType,
					isFullBackup);
			if (isBackupAllowed) {
				response.setStatus(200);
			} else {
				response.setStatus(502);
				logger.error(PG_OVERLOAD_LIMIT_REACHED);
			}
		} catch (Exception e) {
			logger.error("..error trying to handshake .... " + e.getMessage());
			logger.trace("" + e);
			response.setStatus(502);

		}

	}

	/**
	 * Builds a BackupElement from the part headers, registers it through BackupService for cloud
	 * 1, logs a summary line and increments the upload counter. file-size and modified must be
	 * numeric; a parse failure or any other exception is logged and the element as first
	 * constructed is returned.
	 */
	private FileUploadDetailsElement insertEntryForBackupFromBK(
			Map<String, String> headerMap, String cloudName, String userName,
			Device device, List<String> list, String batchId,
			File tempFilePath, InputStream inputStream) {
		FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement();
		try {
			BackupElement fileElement = new BackupElement();
			fileElement.setFileName(headerMap.get("file-name"));
			fileElement.setFileCompletePath(headerMap.get("file-path"));
			if (headerMap.containsKey("accessTime")) {
				fileElement.setAccessTime(Long.valueOf(headerMap
						.get("accessTime")));
			}
			fileElement
					.setPresent(Boolean.valueOf(headerMap.get("is-exists")));
			fileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
			fileElement.setMd5Checksum(headerMap
					.get("fileMD5"));
			fileElement.setSize(Long.valueOf(headerMap
					.get("file-size")));
			String fileModifiedTimestamp = headerMap
					.get("modified");
			fileElement.setLastClientModifiedTime(Long
					.valueOf(fileModifiedTimestamp));
			fileElement.setBaseBackup(Boolean.valueOf(headerMap
					.get("is-base-folder")));

			// A configured load balancer IP replaces the gatewayName header as the gateway
			// recorded for the file.
			if (org.apache.commons.lang.StringUtils.isNotEmpty(PCHelperConstant
					.getPropertyFileValueLoadBalancerIp())) {
				fileElement.setGatewayName(PCHelperConstant
						.getPropertyFileValueLoadBalancerIp().trim());
			} else {
				fileElement.setGatewayName(headerMap
						.get("gatewayName"));
			}

			boolean isFullBackup = false;
			// isFullBackup is true only for a header that parses as true; missing or empty means
			// false.
			String fullBackup = headerMap.get("isFullBackup");
			if (!org.apache.commons.lang.StringUtils.isEmpty(fullBackup)) {
				isFullBackup = Boolean.parseBoolean(fullBackup);
			}
			String userUnderLegalHold = headerMap.get("userUnderLegalHold");
			fileElement.setContainerName(headerMap.get("containerName"));
			fileElement.setContainerType(headerMap.get("containerType") == null ? "" : headerMap
					.get("containerType"));
			int uploadCount = 0;
			if (MemoryStore.get(UPLOAD_COUNT) != null) {
				uploadCount = (Integer) MemoryStore.get(UPLOAD_COUNT);
				logger.debug(" From MEMSTORE ........... " + uploadCount);
			}
			logger.debug(" Before calling uploadExternalFileToBackUp  insertEntryForBackupFromBK...........gateway name:"
					+ fileElement.getGatewayName());
			fileUploadDetailsElement = backupService
					.uploadExternalFileToBackUp(1, cloudName,
							fileElement, device, userUnderLegalHold,
							isFullBackup);

			@SuppressWarnings("unchecked")
			Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore
					.get(DEVICEUUID_MAP_IN_MEMSTORE);
			String deviceUUIDForBackup = "";

			// Finds the device's key in the overload map only to log its suffix; key "abc-FULL"
			// with UUID "abc" logs "-FULL".
			if (deviceUUIDMap != null) {
				for (String key : deviceUUIDMap.keySet()) {
					if (key.contains(device.getDeviceUUID())) {
						deviceUUIDForBackup = key;
						break;
					}
				}
			}
			logger.debug(" After calling uploadExternalFileToBackUp insertEntryForBackupFromBK..........."
					+ deviceUUIDForBackup);
			if (org.apache.commons.lang.StringUtils.isNotEmpty(deviceUUIDForBackup)) {
				deviceUUIDForBackup = deviceUUIDForBackup.replace(
						device.getDeviceUUID(), "");
			}
			logger.info("[backup]["
					+ headerMap.get("gatewayName")
					+ "]["
					+ headerMap.get("backupBatchId")
					+ "]["
					+ userName
					+ "]["
					+ device.getDeviceName()
					+ "]["
					+ Thread.currentThread().getName()
					+ "]["
					+ fileElement.getFileName()
					+ "]["
					+ fileElement.getSize()
					+ "]["
					+ deviceUUIDForBackup
					+ "]["
					+ System.currentTimeMillis() + "]");

			// The counter is written back by deleting the old value and adding the new one.
			uploadCount++;
			MemoryStore.delete(UPLOAD_COUNT);
			MemoryStore.add(UPLOAD_COUNT, uploadCount);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Inserting Entry For Backup From BK :"
					+ e.getMessage());
		}
		return fileUploadDetailsElement;
	}

	/**
	 * Admits a device into the overload map under its UUID plus -FULL or -INCRE. It refuses when
	 * the overload limit is zero or less, and allows when the map does not exist yet, when the key
	 * is already present, or when the map has fewer keys than the limit. At the limit, a Full or
	 * Incremental gateway may evict a key of the other type. The method is synchronized on the
	 * controller, so concurrent handshakes pass through it one at a time.
	 */
	@SuppressWarnings("unchecked")
	private synchronized boolean isBackupAllowed(String deviceUUIDForBkp,
			String gatewayType, boolean isFullBackup) {
		String deviceUUIDForBackup;
		if (isFullBackup) {
			deviceUUIDForBackup = deviceUUIDForBkp + HYPHEN_FULL;
		} else {
			deviceUUIDForBackup = deviceUUIDForBkp + HYPHEN_INCRE;
		}
		Map<String, Long> deviceUUIDMap = new ConcurrentHashMap<>();
		boolean allowBackup = false;
		if (PCHelperConstant.getPGOverloadLimit() <= 0) {
			logger.error("...device overload limit reached ..... "
					+ PCHelperConstant.getPGOverloadLimit());
			return allowBackup;
		}
		// The first admission creates the map and stores it in MemoryStore.
		if (MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE) == null) {
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
			logger.debug("$$$$$$NewdeviceUUID First Time map initializtion  ........... "
					+ deviceUUIDForBackup);
			return true;
		}
		deviceUUIDMap = (Map<String, Long>) MemoryStore
				.get(DEVICEUUID_MAP_IN_MEMSTORE);
		// Example with limit 2: the map {A-FULL, B-INCRE} admits A-FULL again, but a third key
		// such as C-FULL goes to the gateway-type check.
		if (deviceUUIDMap.containsKey(deviceUUIDForBackup)
				|| deviceUUIDMap.size() < PCHelperConstant
						.getPGOverloadLimit()) {
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
			allowBackup = true;

		} else if (!HYPHEN_BOTH.equalsIgnoreCase(gatewayType)) {
			// limit reached: a backup of the requested type may replace one of the other type
			allowBackup = checkForBackupsBasedOnGatewayType(deviceUUIDForBackup,
					deviceUUIDMap, gatewayType);
		}

		if (!allowBackup) {
			logger.debug("&&&%%% PG OVERLOAD Limit Reached  size........... "
					+ deviceUUIDMap.size());
		} else {
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
			logger.debug("###@@@ NewdeviceUUID added for PG .......... "
					+ deviceUUIDMap.size() + "...." + deviceUUIDForBackup);
		}
		return allowBackup;
	}

	/**
	 * Sets the device's key to the current time and creates and stores the map if it does not
	 * exist; no limit is applied, so an uploaded part can add a key the handshake never admitted.
	 */
	@SuppressWarnings("unchecked")
	public void updateDeviceMapForChunk(String deviceUUIDForBkp,
			boolean isFullBackup) {
		String deviceUUIDForBackup;
		if (isFullBackup) {
			deviceUUIDForBackup = deviceUUIDForBkp + HYPHEN_FULL;
		} else {
			deviceUUIDForBackup = deviceUUIDForBkp + HYPHEN_INCRE;
		}
		Map<String, Long> deviceUUIDMap = new ConcurrentHashMap<>();
		if (MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE) == null) {
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
		} else {
			deviceUUIDMap = (Map<String, Long>) MemoryStore
					.get(DEVICEUUID_MAP_IN_MEMSTORE);
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
		}

	}

	/**
	 * Records the current time for the key and stores the map in MemoryStore under the device-map
	 * key.
	 */
	private static void updateDeviceMap(String deviceUUIDForBackup,
			Map<String, Long> deviceUUIDMap) {
		deviceUUIDMap.put(deviceUUIDForBackup, System.currentTimeMillis());
		MemoryStore.add(DEVICEUUID_MAP_IN_MEMSTORE, deviceUUIDMap);
	}

	/**
	 * Expires entries of other devices whose last activity plus the configured inactivity period
	 * lies in the past: the device's backup batch is marked interrupted and its key is removed.
	 * Keys containing the calling device's UUID are never expired here. Removals are collected
	 * first and applied after the loop, so the map is not changed while it is being iterated.
	 */
	@SuppressWarnings("unchecked")
	private void updateInterruptedBackup(int cloudId,
			String newDeviceDeviceUUID) {
		logger.debug("Inside update interrupted backup>>>>>>>");
		if (MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE) != null) {
			Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore
					.get(DEVICEUUID_MAP_IN_MEMSTORE);

			String deviceUUID;
			Long deviceLastAccessedTime;
			List<String> devicesToRemove = new ArrayList<>();
			for (Map.Entry<String, Long> deviceObj : deviceUUIDMap.entrySet()) {
				String deviceUUIDVal = deviceObj.getKey();
				if (!deviceUUIDVal.contains(newDeviceDeviceUUID)) {
					deviceLastAccessedTime = deviceObj.getValue();
					logger.debug(" device uuid>>>>" + deviceUUIDVal);
					logger.debug(System.currentTimeMillis()
							+ "current time<<<<  time +inactivity>>>"
							+ (deviceLastAccessedTime + PCHelperConstant
									.getPGOverLoadInactivityPeriod()));

					long inactivityPeriod = deviceLastAccessedTime
							+ PCHelperConstant.getPGOverLoadInactivityPeriod();
					logger.debug("in activity period>>>>" + inactivityPeriod);
					if (System.currentTimeMillis() > inactivityPeriod) {
						// Cuts the suffix at the last hyphen: "abc-123-INCRE" gives "abc-123".
						deviceUUID = deviceUUIDVal.substring(0,
								deviceUUIDVal.lastIndexOf('-'));
						logger.debug("before updating inside device uuid>>>>"
								+ deviceUUID);
						utilService.updateInterruptedBackBatch(cloudId,
								deviceUUID);
						devicesToRemove.add(deviceUUIDVal);
					} else {
						logger.debug("time stamp not exceeded the inactivity period"
								+ deviceLastAccessedTime);
					}
				}
			}
			if (!CollectionUtils.isEmpty(devicesToRemove)) {
				for (String deviceToRemove : devicesToRemove) {
					deviceUUIDMap.remove(deviceToRemove);
				}
			}
			MemoryStore.add(DEVICEUUID_MAP_IN_MEMSTORE, deviceUUIDMap);
		} else {
			logger.debug("memory store is nulll in memstore");
		}

	}

	/**
	 * A device counts as running a full backup until its backup overview records a first backup
	 * end time; a missing overview also means full.
	 */
	public boolean isDeviceFullBackup(int cloudId, String deviceUUID) {
		boolean fullBackup = true;
		DeviceBackupOverView deviceBackupOverView = utilService
				.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
		if (deviceBackupOverView != null
				&& !org.apache.commons.lang.StringUtils.isEmpty(deviceBackupOverView
						.getFirstBkpEndTime())) {
			logger.debug(" INCREMENTAL BACKUP for device .... "
					+ deviceBackupOverView.getDeviceUUID());
			fullBackup = false;
		}
		logger.debug(" @@FULL BACKUP for device .... " + fullBackup);
		return fullBackup;

	}

	/**
	 * At the overload limit, evicts one key of the opposite backup type and admits this one, but
	 * only when the device's own key carries the type the gateway asked for. Example: gateway
	 * -FULL, key C-FULL and map {A-FULL, B-INCRE} remove B-INCRE and add C-FULL. With gateway
	 * -INCRE and key C-FULL nothing changes and the backup is refused.
	 */
	private static boolean checkForBackupsBasedOnGatewayType(
			String deviceUUIDForBackup, Map<String, Long> deviceUUIDMap,
			String gatewayType) {
		boolean allowBackupTemp = false;
		String deviceToRemove = getDeviceToRemove(gatewayType);
		if (!org.apache.commons.lang.StringUtils.isEmpty(deviceToRemove)
				&& deviceUUIDForBackup.contains(gatewayType)) {
			logger.debug(" Removing incremental backup .... " + deviceToRemove
					+ "..... Adding full backup ... " + deviceUUIDForBackup);
			deviceUUIDMap.remove(deviceToRemove);
			updateDeviceMap(deviceUUIDForBackup, deviceUUIDMap);
			allowBackupTemp = true;
		}
		return allowBackupTemp;
	}

	/**
	 * Returns the first key, in the map's iteration order, that carries the opposite suffix (-FULL
	 * for an -INCRE gateway, -INCRE otherwise), or an empty string when there is none; the map is
	 * read from MemoryStore, where the caller has already found it.
	 */
	@SuppressWarnings("unchecked")
	private static String getDeviceToRemove(String gatewayType) {
		String backupTypeToRemove = HYPHEN_INCRE;
		if (gatewayType.equalsIgnoreCase(HYPHEN_INCRE)) {
			backupTypeToRemove = HYPHEN_FULL;
		}
		Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore
				.get(DEVICEUUID_MAP_IN_MEMSTORE);
		String deviceUUIDToRemove = "";
		for (String key : deviceUUIDMap.keySet()) {
			if (key.contains(backupTypeToRemove)) {
				deviceUUIDToRemove = key;
				logger.debug("  deviceuuid to be removed in map ........... "
						+ key);
				break;
			}
		}
		return deviceUUIDToRemove;
	}

	/**
	 * Divides by 1024 and rounds to two decimals with DecimalFormat, which rounds half-even by
	 * default; callers pass kilobytes, so 1536 gives 1.5 and 1465 gives 1.43.
	 */
	public static double getSizeinMb(long size) {
		double sizeInMb = size / 1024.0;
		DecimalFormat dec = new DecimalFormat("0.00");
		return Double.parseDouble(dec.format(sizeInMb));
	}

	/**
	 * Deletes the temp file and then its parent folder with all of its contents; an IOException is
	 * logged, not thrown.
	 */
	private void delTempfolder(File tempFilePath) {
		try {
			if (tempFilePath.exists()) {
				tempFilePath.delete();
			}
			if (tempFilePath.getParentFile().exists()) {
				FileUtils.deleteDirectory(tempFilePath.getParentFile());
			}
		} catch (IOException e) {
			logger.error("Unable to delette temp folder" + e.getMessage());
			logger.error("Unable to delette temp folder" + e);
		}

	}

	/**
	 * Moves each named chunk from the device's temp chunk folder into chunkPath and returns the
	 * names used at the destination, in input order. A name that would resolve outside either
	 * folder is logged and skipped, and so is a chunk whose source file does not exist, so the
	 * result can be shorter than the input.
	 */
	private List<String> moveFilesFromTmpPath(String deviceUUID,
			List<String> orgChunks, String chunkPath) throws IOException {
		List<String> chunkNames = new ArrayList<>();
		for (String chunkName : orgChunks) {
			String path = PCHelperConstant.getMntTempChunkPath() + deviceUUID;
			String srcfilePath = path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
			File fileObj = new File(srcfilePath);
			if (!isInsideFolder(path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR, fileObj)
					|| !isInsideFolder(chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR,
							new File(chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName))) {
				logger.error("Invalid chunk name: " + chunkName);
				continue;
			}
			if (fileObj.exists()) {
				File chunkDir = new File(chunkPath);
				if (!chunkDir.exists()) {
					chunkDir.mkdirs();
				}
				String destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
				String newChunkName = chunkName;
				// append a counter until the destination name is free
				int dedupCount = 1;
				// Example: if c1 and c1_1 already exist at the destination, the chunk is stored as
				// c1_2.
				while (new File(destPath).exists()) {
					logger.debug("file is exist in destination path>>>>>>: "
							+ destPath);
					destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName
							+ "_" + dedupCount;
					newChunkName = chunkName + "_" + dedupCount;
					dedupCount++;
				}
				chunkNames.add(newChunkName);
				File destFile = new File(destPath);
				Files.move(fileObj.toPath(), destFile.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				logger.debug("destFile :" + destFile.getAbsolutePath());
			}
		}
		return chunkNames;
	}

	/**
	 * Closing the decoding stream also closes the file stream beneath it, which is done before the
	 * temp file is deleted.
	 */
	private void closeInputStreamAndDelTempFile(File tempFilePath,
			InputStream inputStream) throws IOException {
		if (inputStream != null) {
			inputStream.close();
		}
		if (tempFilePath.exists()) {
			tempFilePath.delete();
		}
	}

	/**
	 * Describes the data being passed on. By default it is named by the file checksum and uses the
	 * file path from the element; when a chunk checksum is present, the chunk's checksum and name
	 * and the given device UUID replace those values. An empty list gets the file checksum as its
	 * only chunk, which also changes the caller's list.
	 */
	private ChunkFileElement createChunkFileElement(String deviceUUID,
			BluKryptElement bluKryptElement, String chunkFilechecksum,
			String chunkFileName, String checkSum, List<String> list) {
		ChunkFileElement chunkFileElement = new ChunkFileElement();
		if (CollectionUtils.isEmpty(list)) {
			logger.debug("List is empty sooo adding md5checksum" + checkSum);
			list.add(checkSum);
		}
		chunkFileElement.setFileChunks(list);
		chunkFileElement.setFileCompletePath(bluKryptElement
				.getFileCompletePath());
		chunkFileElement.setFileName(checkSum);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
		if (!org.apache.commons.lang.StringUtils.isEmpty(chunkFilechecksum)) {
			chunkFileElement.setMd5checksum(chunkFilechecksum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(chunkFileName);
			chunkFileElement.setFileName(chunkFileName);
			chunkFileElement.setDeviceUUID(deviceUUID);
		}
		return chunkFileElement;
	}

	/**
	 * Creates an empty temp file at temp chunk path + backupBatchId + separator + fileName and
	 * replaces any earlier file there. Both the batch folder and the file must resolve inside
	 * their parent folders, so a batch id or name whose ".." leads outside them causes an
	 * IOException before anything is created.
	 */
	private File createFileInBackupPath(Map<String, String> headerMap,
			String cloudName, String fileName) throws IOException {
		String deviceTempPath = PCHelperConstant.getMntTempChunkPath()
				+ headerMap.get("backupBatchId");
		File uploadBackupPath = new File(deviceTempPath);
		String filePath = uploadBackupPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
		logger.debug(" *******************" + filePath);
		File tempFilePath = new File(filePath);
		if (!isInsideFolder(PCHelperConstant.getMntTempChunkPath(), uploadBackupPath)
				|| !isInsideFolder(uploadBackupPath.getPath() + File.separator, tempFilePath)) {
			throw new IOException("Invalid file path: " + filePath);
		}
		uploadBackupPath.mkdirs();
		if (tempFilePath.exists()) {
			logger.debug("Temp file exists so deleting the file####");
			tempFilePath.delete();
		}
		tempFilePath.createNewFile();
		return tempFilePath;
	}

	/**
	 * Tests containment with canonical paths, so ".." and symbolic links are resolved first, and
	 * Path.startsWith compares whole name elements. A base path ending in a separator stands for
	 * that folder itself; otherwise its parent is used, so "/x/tmp" accepts anything under "/x".
	 * Returns false when a canonical path cannot be formed.
	 */
	private static boolean isInsideFolder(String basePath, File file) {
		try {
			File baseDir = new File(basePath).getAbsoluteFile();
			if (!basePath.isEmpty() && !basePath.endsWith("/")
					&& !basePath.endsWith(File.separator)) {
				baseDir = baseDir.getParentFile();
			}
			return file.getCanonicalFile().toPath()
					.startsWith(baseDir.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Splits the fileChunkNames header on commas into a mutable list, so "a,b" gives [a, b]; a
	 * missing or empty header gives an empty list.
	 */
	private List<String> getChunkNames(Map<String, String> headerMap) {
		String fileChunkNames = "";
		if (headerMap.get("fileChunkNames") != null) {
			fileChunkNames = headerMap.get("fileChunkNames");
		}
		List<String> list = new ArrayList<>();
		if (!fileChunkNames.isEmpty()) {
			list = new ArrayList<>(Arrays.asList(fileChunkNames.split(",")));
		}
		return list;
	}

	/**
	 * Rounds the declared byte size up to whole KB and then converts to MB with two decimals:
	 * 1,500,000 bytes give 1465 KB and 1.43 MB.
	 */
	private double getFileSizeInMb(Map<String, String> headerMap) {
		long fileSizeInBytes = Long.parseLong(headerMap
				.get("file-size"));
		long filesizeInKB = (long) Math.ceil((double) fileSizeInBytes / 1024);
		return getSizeinMb(filesizeInKB);
	}

	/**
	 * Records a failed part from its headers, storing the modified time as the uploaded timestamp;
	 * non-numeric modified or file-size headers throw here.
	 */
	private void addFailedFileList(Map<String, String> headerMap,
			List<BackupFile> failedList) {
		String fileName = headerMap.get("file-name");
		String sourceFilePath = headerMap.get("file-path");
		String md5 = headerMap.get("fileMD5");
		Long lastmodified = Long.valueOf(headerMap
				.get("modified"));
		Long size = Long.valueOf(headerMap
				.get("file-size"));
		BackupFile backupFile = new BackupFile();
		backupFile.setFileName(fileName);
		backupFile.setFilePath(sourceFilePath);
		backupFile.setMd5(md5);
		backupFile.setUploadedTimestamp(lastmodified);
		backupFile.setSize(size);
		failedList.add(backupFile);
	}

	/**
	 * Writes the restart id, the device and the failed files to the backup log whose id is the
	 * batch id; the batch id must be a valid ObjectId and restartId an integer, or this throws.
	 */
	private void updateBackupLog(Map<String, String> headerMap,
			boolean isuploadFailed, List<BackupFile> failedList) {
		String restartId = headerMap.get("restartId");
		String batchId = headerMap.get("backupBatchId");
		String cloudName = headerMap.get("cloudName");
		String deviceUUID = headerMap.get("deviceUUID");
		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		backupLog.getFailedFiles().addAll(failedList);
		logger.debug(" Before updating backupLog...........");
		utilService.updateBackupLog(1, cloudName, backupLog);
		logger.debug(" After updating backupLog...........");

	}

	/**
	 * Sets the restart id of the batch's backup log from request headers, without failed files,
	 * and answers 200; an invalid batch id or restart id throws out of the handler.
	 */
	@RequestMapping(value = "/update/restartid", method = RequestMethod.POST)
	public void updateRestartID(HttpServletRequest request,
			HttpServletResponse httpResponse) {
		String restartId = request.getHeader("restartId");
		String batchId = request.getHeader("backupBatchId");
		String cloudName = request.getHeader("cloudName");
		String deviceUUID = request.getHeader("deviceUUID");
		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		logger.debug(" Before updating backupLog...........");
		utilService.updateBackupLog(1, cloudName, backupLog);
		logger.debug(" After updating backupLog...........");
		httpResponse.setStatus(200);
	}

	/**
	 * Appends ".<backupId>" to each name and sorts the results as strings: [c2, c1] with id X
	 * gives [c1.X, c2.X], and c10.X sorts before c2.X.
	 */
	private List<String> getBackupIdAppendedToChunks(List<String> newChunkList,
			String newBackupId) {
		List<String> resChunkList = new ArrayList<>();
		for (String chunkName : newChunkList) {
			resChunkList.add(chunkName + "." + newBackupId);
		}
		Collections.sort(resChunkList);
		return resChunkList;
	}

	/**
	 * True only when the isFullBackup header parses as true.
	 */
	private boolean isFullBackupEnabled(Map<String, String> headerMap) {
		boolean isFullBackup = false;
		String fullBackup = headerMap.get("isFullBackup");
		if (!org.apache.commons.lang.StringUtils.isEmpty(fullBackup)) {
			isFullBackup = Boolean.parseBoolean(fullBackup);
		}
		return isFullBackup;
	}

	/**
	 * Re-backup counterpart of uploadMultiPartFiles with the same boundary. Each part goes to
	 * reupload, which does its own device and disk checks. This handler does no batch-state, quota
	 * or overload checks and no batch or log update at the end, and the status set by the last
	 * part stands.
	 */
	@RequestMapping(value = "/upload/files/rebkp", method = RequestMethod.POST)
	public void reuploadMultiPartFiles(HttpServletRequest request,
			HttpServletResponse httpResponse) {
		logger.debug("Start reuploadMultiPartFiles file DEBUG.........");
		String boundary = "--PARABLUEOF";
		byte[] boundaryBytes = boundary.getBytes();

		String batchId = "";
		InputStream in = null;
		Map<String, String> headerMap = null;
		int response = 0;
		try {
			in = new BufferedInputStream(request.getInputStream(), 10240);
			MultipartStream multipartStream = new MultipartStream(in, boundaryBytes,
					4096);
			boolean nextPart = multipartStream.skipPreamble();

			logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
			int i = 1;
			while (nextPart) {
				String header = multipartStream.readHeaders();
				logger.debug(header + " header:" + i);
				headerMap = parseHeader(header);
				batchId = headerMap.get("backupBatchId");
				// Preset to 500 so that a part failing without setting a status leaves the request
				// failed; reupload sets 200 once it has a backup id.
				httpResponse.setStatus(500);
				response = reupload(headerMap, multipartStream, httpResponse, i);
				logger.debug("Upload response code#####....." + response);
				nextPart = multipartStream.readBoundary();
				i++;
			}

		} catch (IOException e) {
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			// An IOException overrides only a 200, so a failure status already set by a part is
			// kept; the batch temp folder is then removed.
			if (httpResponse.getStatus() == 200) {
				httpResponse.setStatus(500);
			}
			deleteTmpChunkFilesIfAnyException(batchId);
			logger.error(
					batchId + ".....IOException While Uploading Multipart Files :"
							+ e.getMessage());
		} catch (Exception e) {
			// Other exceptions only close the stream and log, leaving the status set by the last
			// part.
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			logger.error(".....Exception While Uploading Multipart Files :"
					+ e.getMessage());
		}
		logger.debug("End multipart file.........DEBUG");
	}

	/**
	 * Stores one part of a re-backup. Unlike upload, the backup id comes from the backupId header
	 * and is not created here, and chunk parts return 200 rather than 203. A saved file updates
	 * the image's size and gateway and removes its pending re-backup record. Returns 500 for an
	 * unknown device, a missing backup id, a failed save or any exception, and 507 when the disk
	 * is full.
	 */
	private int reupload(Map<String, String> headerMap,
			MultipartStream multipartStream, HttpServletResponse httpResponse,
			int uploadCount) {
		String backupId = "";
		String cloudName = "";
		String batchId = "";
		try {
			Cloud cloud = utilService.getCloud(1);
			String deviceUUID = headerMap.get("deviceUUID");
			Device device = utilService.getDeviceForUUID(cloud.getCloudId(),
					deviceUUID);
			if (device == null) {
				httpResponse.setStatus(400);
				logger.error("...Invalid device......" + deviceUUID);
				return 500;
			}
			BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
			if (cloud != null) {
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud
						.getVersioningEnabled()));
			}
			String fileSizeInString = headerMap
					.get("file-size");
			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			batchId = headerMap.get("backupBatchId");
			String isChunkOfAFile = FALSE;
			String checkSum = headerMap
					.get("fileMD5");
			String isCompressed = headerMap.get("isCompressed");
			String isNormalFile = "true";
			long fileSize = Long.parseLong(headerMap
					.get("file-size"));
			if (headerMap.get(IS_A_CHUNK_FILE) != null) {
				isChunkOfAFile = headerMap.get(IS_A_CHUNK_FILE);

			}
			if (headerMap.get(IS_NORMAL_FILE) != null) {
				isNormalFile = headerMap.get(IS_NORMAL_FILE);

			}
			logger.debug(BATCH_ID_LOG + batchId);

			List<String> list = getChunkNames(headerMap);
			// Disk space is checked for each part, before its body is read.
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName()
						+ USER_STORAGE_LIMIT_REACHED);
				return 507;
			}

			cloudName = bluKryptElement.getCloudName();
			String orgChunkName;
			if (Boolean.parseBoolean(isNormalFile)) {
				orgChunkName = checkSum;
			} else if (Boolean.parseBoolean(isChunkOfAFile)) {
				orgChunkName = chunkFileName;
			} else {
				orgChunkName = "chunkHeader";
			}
			File tempFilePath = createFileInBackupPath(headerMap, cloudName,
					orgChunkName + ".tmp");
			OutputStream restoreFileOutput = new FileOutputStream(tempFilePath);
			multipartStream.readBodyData(restoreFileOutput);
			restoreFileOutput.flush();
			restoreFileOutput.close();
			Base64InputStream stream = new Base64InputStream(
					new FileInputStream(tempFilePath), false);
			// The index path joins the cloud's base folder, a fixed folder name and getFsPath of
			// the file MD5, taken from the header before a chunk header part replaces that value.
			String fsPath = getFsPath(headerMap
					.get("fileMD5"));
			String indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement
					.getCloudName()) + "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			logger.debug("index path" + indexPath);

			if (Boolean.parseBoolean(isChunkOfAFile)
					|| Boolean.parseBoolean(isNormalFile)) {
				ChunkFileElement chunkFileElement = createChunkFileElement(
						deviceUUID, bluKryptElement, chunkFilechecksum,
						chunkFileName, checkSum, list);
				String osType = headerMap.get("osType");
				checkNThrottleAndUploadFileV2(cloudName,
						bluKryptElement.getGatewayName(), stream,
						chunkFileElement, osType, indexPath,batchId);

			} else if (stream != null) {
				list.clear();
				StringWriter writer = new StringWriter();
				IOUtils.copy(stream, writer);
				String chunkList = writer.toString();
				list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
				checkSum = MD5Generator.generateMD5OfString(chunkList);
				headerMap.put(
						"fileMD5",
						checkSum);
				if(tempFilePath.exists()){
					tempFilePath.delete();
				}
			}

			if (Boolean.parseBoolean(isChunkOfAFile)) {
				logger.debug(BATCH_ID_LOG + batchId
						+ " $$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
				closeInputStreamAndDelTempFile(tempFilePath, stream);
				return 200;
			}
			backupId = headerMap.get(BACKUP_ID);
			httpResponse.setStatus(200);
			if (org.apache.commons.lang.StringUtils.isEmpty(backupId)) {
				closeInputStreamAndDelTempFile(tempFilePath, stream);
				logger.error(" Backup id is empty.............");
				return 500;
			}
			if (CollectionUtils.isEmpty(list)) {
				logger.debug(BATCH_ID_LOG + batchId
						+ " List is empty sooo adding md5checksum" + checkSum);
				list.add(checkSum);
			}
			if (!org.apache.commons.lang.StringUtils.isEmpty(backupId)) {
				FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, list);
				// The re-backup size comes from the file-size header, and updateSizeForRebackup
				// compares it with the size stored on the image.
				fileInfo.setSize(fileSize);
				if (!org.apache.commons.lang.StringUtils.isEmpty(headerMap.get(JOB_ID))) {
					fileInfo.setServerBackupJobId(headerMap.get(JOB_ID));
				}
                fileInfo.setRebackupFile(true);
				boolean uploadSucess = saveToInterimDbForRebkp(fileInfo, cloud,
						batchId, bluKryptElement,
						chunkFilechecksum, isCompressed, list, device);
				if (!uploadSucess) {
					uploadService.removeBackupFile(cloud.getCloudId(), backupId,device.getDestCollection());
					httpResponse.setStatus(500);
					closeInputStreamAndDelTempFile(tempFilePath, stream);
					return 500;
				}
				String gateWayName = headerMap.get("gatewayName");
				// A gatewayName header moves the image to that gateway; without the header the
				// image keeps its gateway.
				if (!org.apache.commons.lang.StringUtils.isEmpty(gateWayName)) {
					utilService
							.updateGatewayInBackupImage(backupId, gateWayName);
				}
				// The pending re-backup record is deleted only after a successful save.
				uploadService.deleteFileInfoFromReBackup(cloudName,
						new ObjectId(backupId));
				httpResponse.setStatus(200);
				logger.debug(BATCH_ID_LOG + batchId
						+ " End of uploading multi part file...........");

			}
			closeInputStreamAndDelTempFile(tempFilePath, stream);
			delTempfolder(tempFilePath);
			return 200;
		} catch (UncategorizedJmsException e) {
			// A JMS failure from the services is answered with 500 like any other exception.
			logger.error(BATCH_ID_LOG + batchId
					+ " JMSException connection refused exception backup upload ....... "
					+ backupId);
			logger.trace("" + e);
			httpResponse.setStatus(500);
			return 500;
		} catch (Exception e) {
			httpResponse.setStatus(500);
			logger.trace("" + e);
			logger.error(" Exception While Uploading :"
					+ e.getMessage());
			return 500;
		}
	}

	/**
	 * Same cleanup as the IOException branch of uploadMultiPartFiles: the batch temp folder is
	 * deleted only when batchId is set and the folder resolves inside the temp chunk path.
	 */
	private void deleteTmpChunkFilesIfAnyException(String batchId) {
		String path = PCHelperConstant.getMntTempChunkPath() + batchId;
		File deletePath = new File(path);
		if (!StringUtils.isEmpty(batchId) && deletePath.exists()
				&& isInsideFolder(PCHelperConstant.getMntTempChunkPath(), deletePath)) {
			try {
				FileUtils.forceDelete(deletePath);
				FileUtils.deleteDirectory(deletePath);
			} catch (IOException e1) {
				logger.debug(UNABLE_TO_DELETE + e1);
				logger.error(UNABLE_TO_DELETE + deletePath.getName() + "....."
						+ deletePath.getPath() + "  ...  " + e1.getMessage());

			}
		}
	}

	/**
	 * Posts a JSON mail request to the configured service URL under the cloud's mail path, marked
	 * as an internal call and sent to admins, naming the user and device and carrying the storage
	 * limit as the message. An IOException is logged and the caller still returns 449.
	 */
	private void sendWarningMail(Map<String, String> headerMap,
			double userStorageQuata, String deviceName) {
		try {
			BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
			String url = PCHelperConstant
					.getPropertyFileValueForParacloudUrl()
					+ PARACLOUD_CLOUD
					+ bluKryptElement.getCloudName() + "/mail";
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type",
					"application/json");
			httpPost.setHeader("isInternalCall",
					"true");
			JSONObject emailDetails = new JSONObject();
			emailDetails.put("actionBy", bluKryptElement.getUserName());
			emailDetails.put("action", "backup-limit-reached");
			emailDetails.put("actionOn", bluKryptElement.getUserName());
			emailDetails.put("deviceName", deviceName);
			emailDetails.put("customMailMessage",
					String.valueOf(userStorageQuata));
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
	 * Moves the file's chunks from the device temp folder into the batch upload folder, records
	 * their final names (with the backup id appended when a chunk checksum is present), adds the
	 * stored chunk size to the storage figures and saves the FileInfo. The compressed flag is set
	 * only when the header is present.
	 */
	private boolean saveToInterimDb(FileInfo fileInfo, String cloudName,
			FileUploadDetailsElement fileDetailsElement, String batchId,
			BluKryptElement bluKryptElement, String chunkFilechecksum,
			String isCompressed, List<String> list) throws IOException {
		String deviceUUID = fileInfo.getDeviceUUID();
		List<String> orgChunks = list;
		if (!org.apache.commons.lang.StringUtils.isEmpty(isCompressed)) {
			fileInfo.setCompressed(Boolean.valueOf(isCompressed));
		}
		fileInfo.setBatchId(batchId);
		String chunkPath = getUploadFilePath(deviceUUID,
				cloudName, batchId);

		List<String> destChunkNames = moveFilesFromTmpPath(deviceUUID,
				orgChunks, chunkPath);
		fileInfo.getChunkFiles().clear();
		fileInfo.getChunkFiles().addAll(destChunkNames);
		if (!org.apache.commons.lang.StringUtils.isEmpty(chunkFilechecksum)) {
			List<String> resChunkList = getBackupIdAppendedToChunks(
					destChunkNames, fileInfo.getId());
			fileInfo.getChunkFiles().clear();
			fileInfo.getChunkFiles().addAll(resChunkList);
		}
		fileInfo.setGatewayName(bluKryptElement.getGatewayName());
		// Storage is measured from the names actually moved, not from the names with the backup id
		// appended.
		updateStorageUtilization(cloudName, fileDetailsElement, batchId,
				destChunkNames, deviceUUID);
		fileInfo.setReducePGSize(true);
		return uploadService.saveFileInfo(cloudName,
				bluKryptElement.getUserName(), fileInfo);
	}

	/**
	 * Sums the sizes of the stored chunks in whole KB, rounding each chunk down: chunks of 1500
	 * and 2600 bytes give 1 + 2 = 3 KB. A missing chunk file has length 0. The sum goes to
	 * updateStorageUtilized together with the entry's file size and latest version size.
	 */
	private void updateStorageUtilization(String cloudName,
			FileUploadDetailsElement fileDetailsElement, String batchId,
			List<String> list, String deviceUUID) {
		long pgChunkSize = 0L;
		if (!CollectionUtils.isEmpty(list)) {
			String chunkFolderPath = getUploadFilePath(deviceUUID,
					cloudName, batchId);
			chunkFolderPath = chunkFolderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			for (String chunkName : list) {
				try {
					File file = new File(chunkFolderPath + chunkName)
							.getAbsoluteFile();
					pgChunkSize = pgChunkSize + (file.length() / 1024);
				} catch (Exception e) {
					logger.debug(".......Exception...." + e.getMessage());
				}
			}
		}
		logger.debug("..................total pgChunkSizeInKB............"
				+ pgChunkSize);
		utilService.updateStorageUtilized(1, deviceUUID,
				fileDetailsElement.getFileSize(), fileDetailsElement
						.getLatestVersionSize(), pgChunkSize);
	}

	/**
	 * Copies the raw request body to a fixed temp file, replacing its earlier content, and sets no
	 * status itself; failures are logged, and the request and response streams are closed in
	 * finally.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/upload/demoFile", method = RequestMethod.POST)
	public void uploadDemoFile(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		ServletInputStream inputStream = null;
		logger.debug(".....$$$$$$$$$$........Called new api upload/demoFile");
		try {
			File tempFilePath = new File("/zallavia/temp.tmp");
			if (tempFilePath.exists()) {
				tempFilePath.delete();
			}
			tempFilePath.createNewFile();
			logger.debug("before read.....$$$$$$$$$$......"
					+ System.currentTimeMillis());
			inputStream = request.getInputStream();
			logger.debug("after read.....$$$$$$$$$$......"
					+ System.currentTimeMillis());
			if (inputStream != null) {
				copyInputStreamToFile(inputStream, tempFilePath);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.trace("" + e);
					logger.error("Exception :", e.getMessage());
				}
			}
			try {
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Exception :", e.getMessage());
			}
		}
	}

	/**
	 * Copies in 4 KB blocks until end of stream; try-with-resources closes the output file, and
	 * the input is left for the caller to close.
	 */
	private static void copyInputStreamToFile(InputStream inputStream, File file)
			throws IOException {

		logger.debug("before write......" + System.currentTimeMillis());
		try (FileOutputStream outputStream = new FileOutputStream(file)) {

			int read;
			byte[] bytes = new byte[4096];
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
		}
		logger.debug("after write......" + System.currentTimeMillis());
	}

	/**
	 * Runs the service's folder check for cloud 1 and writes its report to a fixed log file that
	 * is recreated on each call; an empty report is written as a fixed message.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/checkODBFolders", method = RequestMethod.POST)
	public void checkODBFolders(@PathVariable("cloudName") String cloudName,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(".....$$$$$$$$$$........Called new api checkODBFolders");
		try {
			File tempFilePath = new File("/zallavia/reports/odbCheck.log");
			if (tempFilePath.exists()) {
				tempFilePath.delete();
			}
			tempFilePath.createNewFile();
			Cloud cloud = utilService.getCloud(1);
			StringBuilder checkOdbFolders = uploadService.checkOdbFolders(cloud, new StringBuilder());
			logger.debug("Final..."+checkOdbFolders);
			if(org.apache.commons.lang.StringUtils.isEmpty(checkOdbFolders.toString())){
				checkOdbFolders = new StringBuilder("No counterfeit found");
			}
			appendStrToFile(tempFilePath.getAbsolutePath(), checkOdbFolders.toString());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception :", e.getMessage());
		} 
	}

	/**
	 * Appends to the file, creating it when needed; an IOException is printed, not thrown.
	 */
	public static void appendStrToFile(String fileName, String str) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName,
					true));
			out.write(str);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
