package com.pg.service.impl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.EncryptionKeyDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.OneDriveDao;
import com.pg.dao.SyncFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.CloudSupportService;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.util.FileUtils;
import com.pg.util.ResourceFileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.User;
import com.zallavia.query.util.BackupFileQueryElement;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;
import org.zeroturnaround.zip.ZipUtil;

@Service
public class DownloadServiceImpl implements DownloadService {

	private static Logger logger = LoggerFactory.getLogger(DownloadServiceImpl.class);

	/**
	 * Read-buffer size in bytes for the streams opened by restoreFileForExternalStorage and
	 * getInputStreamFromExternalStorage. The multipart writers further down copy with their own
	 * 4096-byte arrays instead.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	/**
	 * Source of backup records and images for the client restores. It serves lookups by id, by
	 * path with all or only latest versions, old-table records for image ids and parent images by
	 * md5. It also gives the device UUID that owns a backup id and the list of known gateways.
	 */
	@Autowired
	private BackupFileDao backupFileDao;

	private static final String ERROR_TRYING_TO_DOWNLOAD_FROM_ORIGINAL_SOURCE_PATH = "ERROR Trying to download from orginal source path ..... ";

	private static final String MERGE = "merge";
	
	private static final String DECRYPTED = "decrypted";

	private static final String WRITTING_OUTSIDE_TO_STREAM_AND_DOWNLOAD_COUNT = "@#@#@#@##### Writing outside to stream ....download count>>";

	/**
	 * Holds the same text as the boundary line that every multipart writer below prints, as a
	 * literal, before each part's headers.
	 */
	private static final String ZALLAVIA_OF = "----PARABLUEOF";
	
	private static final String CONTENT_DISPOSITION_FORM_DATA = "Content-Disposition: form-data;";
	
	private static final String CHUNK = "chunk";
	
	private static final String FILE_NAME = "fileName:";
	
	private static final String FILE_PATH = "filePath:";
	
	private static final String CLIENT_MODIFIED_TIME = "clientModifiedTime:";
	
	private static final String CLIENT_ACCESS_TIME = "accessTime:";
	
	private static final String MD5_CHECKSUM = "md5Checksum:";
	
	private static final String FILE_MD5 = " File md5 .......... ";
	
	private static final String COUNT = "count:";
	
	private static final String SKIP_VALUE = "skipValue:";
	
	private static final String ERROR_TRYING_TO_WRITE_DATA = "Error trying to write data .....%%%%%%%%% ";
	
	private static final String FILE_PATH_STR = "file path>>>";
	
	private static final String FILE_NAME_STR = "file name>>>";
	
	private static final String SOCKET_EXCEPTION = "SocketException";
	
	private static final String CLIENT_ABORT_EXCEPTION = "ClientAbortException";
	
	private static final String THROW_CLIENT_ABORT_EXCEPTION = " throw client abort exception .......";
	
	private static final String CLIENT_ABORTED = "Client Aborted";
	
	private static final String BACKUP = "backup";
	
	private static final String AZURE_DOWNLOAD_ERROR = "Azure download error";
	
	private static final String AZURE_DOWNLOAD_ERROR_WHILE_GET_DECRYPT_KEY = "Azure download error while get decrypt key";
	
	private static final String PARAMETERS = "parameters";
	
	private static final String PREFIX_HTTPS = "https://";
	
	private static final String NO_MERGE = "!!!!NO MERGE..................";
	
	private static final String ERROR_WHILE_TRYING_TO_WRITE_DATA = "Error trying to write data ..... ";
	
	private static final String SENDING_FILE = "Sending file ";
	
	private static final String BACKUP_FILE_IS_COMPRESSED = "Backup File is compressed>> ";
	
	private static final String FINISHED_FILE = "Finished file ";
	
	private static final String EXCEPTION_WHILE_RESTORE_FROM_CLOUD = "Exception While Restoring Files From Cloud :";
	
	private static final String EXCEPTION_WHILE_WRITTING_DATA_TO_STREAM = "Exception While Writting Data to Stream :";
	
	private static final String EXCEPTION_WHILE_GETTING_DECRYPTED_FILE = "Exception While Getting Decrypted File :";
	
	private static final String EXCEPTION_WHILE_BRUTE_FORCE_RESTORE_FROM_CLOUD = "Exception While Brute Force Restore From Cloud :";
	
	private static final String EXCEPTION_WHILE_SEARCHING_FOR_REPLICA_AND_RESTORE = "Exception While Searching for Replica and Restore :";
	
	private static final String COMPRESSION_ENABLED = "isCompressed:";
	
	private static final String VERSION = "(Version-";
	
	private static final String BACKUP_ID = "backupId";
	
	private static final String CLOUD_NAME = "cloudName";
	
	private static final String FILE_INFO_RECEIVED = " fileinfo recieved ....... ";
	
	private static final String FILE_META_INFO_RECEIVED = " file meta info recieved .... ";
	
	private static final String FILE_FROM_PG = " file from pg..................";
	
	private static final String FILEPATH = "filePath";
	
	private static final String BLUKRYPT_BUILDER_DOWNLOAD_FROM_PG = "/BluKryptBuilder/download/frompg/";
	
	private static final String FILE_NOT_FOUND = " @@@@@ FILE NOT FOUND .... ";
	
	private static final String COPY = "-copy";
	
	private static final String SYNC_DECRYPT_KEY = "SYNC_DECRYPT_KEY_PLACEHOLDER";
	
	private static final String UTF8 = "UTF-8";
	
	private static final String BATCH_ID_LOG = "##batch id >>>>";
	
	private static final String CHUNK_DETAILS_NULL = "Chunk detail is null>>>>>>>>";
	
	private static final String CLOUD_CHUNK_NAME = "CLOUD CHUNK NAME>>>>>>>>>";
	
	private static final String LOOP_BEFORE_DOWNLOAD_FILE = "for loop  BEFORE DOWNLOADING Chunks file  >>>>>> ";
	
	private static final String IS_COMPRESSED = "$$$$$ isCompressed>>>>";

	/** Chunk names in part order ("part2.<md5>" before "part10.<md5>"): a longer part number later, else string order. */
	private static final Comparator<String> CHUNK_NAME_ORDER = Comparator
			.comparingInt((String name) -> name.matches("part\\d+(\\..*)?") ? name.replaceFirst("\\..*", "").length() : 0)
			.thenComparing(Comparator.naturalOrder());
	
	/**
	 * Looks up chunk details by md5 for one user name, with a flag for case-insensitive matching.
	 * It also serves the per-path backup records and folder listings used by the brute-force and
	 * portal folder paths.
	 */
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	/**
	 * Returns the encryption key whose salt decrypts a chunk, picked by cloud id, the chunk's
	 * upload timestamp and a product type such as backup or sync. It can also list every key of
	 * one product type.
	 */
	@Autowired
	private EncryptionKeyDao encryptionKeyDao;

	/**
	 * Loads backup images by id, with or without owner and device. It also stores an image after
	 * restoreFilesFromCloudNew has copied a parent's chunk list into it.
	 */
	@Autowired
	private BackUpImageDao backUpImageDao;

	/**
	 * Gives the backup record used by restoreFileForExternalStorage and the FileInfo recorded for
	 * a gateway-held backup id.
	 */
	@Autowired
	private FileDao fileDao;
	
	/**
	 * Supplies the access token appended to each live API URL in restoreFileForExternalStorage; a
	 * token is requested again for every chunk.
	 */
	@Autowired
	private OneDriveDao oneDriveDao;
	
	/**
	 * Decrypts a stream into a target file. The callers here treat a null result as a failed
	 * attempt and move on to the next user name or key.
	 */
	@Autowired
	private FileEncryptionService fileEncryptionService;
	
	/**
	 * Resolves devices, users, backup policies and token elements. It also serves the fallback
	 * gateway file info and the sync records used by the portal paths.
	 */
	@Autowired
	private UtilService utilService;

	/**
	 * Downloads one chunk from the configured cloud and returns it as a stream; the callers handle
	 * a null stream as a missing chunk.
	 */
	@Autowired
	private CloudSupportService cloudSupportService;

	/**
	 * Writes a whole backup file to the portal response from the cloud and reports whether the
	 * file was found. That report drives the parent-md5 retry in downloadFromCloudForPortal.
	 */
	@Autowired
	private SyncDownloadService syncDownloadService;
	
	/**
	 * Finds the sync record with the same md5 on the same device when a portal sync download
	 * reports the file missing.
	 */
	@Autowired
	private SyncFileDao syncFileDao;

	/**
	 * This setter and the ones below replace the injected collaborators. Each restore reads these
	 * fields on every call, so a replacement takes effect for later calls.
	 */
	public void setSyncFileDao(SyncFileDao syncFileDao) {
		this.syncFileDao = syncFileDao;
	}

	public void setSyncDownloadService(SyncDownloadService syncDownloadService) {
		this.syncDownloadService = syncDownloadService;
	}

	public void setBackupFileDao(BackupFileDao backupFileDao) {
		this.backupFileDao = backupFileDao;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setEncryptionKeyDao(EncryptionKeyDao encryptionKeyDao) {
		this.encryptionKeyDao = encryptionKeyDao;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setOneDriveDao(OneDriveDao oneDriveDao) {
		this.oneDriveDao = oneDriveDao;
	}
	
	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setCloudSupportService(CloudSupportService cloudSupportService) {
		this.cloudSupportService = cloudSupportService;
	}

	@Override
	public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			String folderPath, String saltKey, String deviceUUID, String backupId, String gatewayName, boolean isExternalDownload) {
		String mimeType =null;
		long fileSize =0;
		logger.debug(" @@@@@ Folder path for external Storage "+folderPath);
		String cloudName = authorizationTokenElement.getCloudName();
		String userName=authorizationTokenElement.getUserName();
		// The lookup is scoped to the token's user and cloud plus the given gateway name; the
		// backup id alone does not select the record.
		BackupFile backupFile = fileDao.getBackupFile(userName, cloudName, backupId, gatewayName);
		if(backupFile==null){
			logger.debug(FILE_NOT_FOUND +backupId);
			throw new ParacloudBackupException(FILE_NOT_FOUND , 507);
		}
		// The original is looked up with the same user, cloud and gateway. If it is missing, the
		// error code is 507, the same as for a missing record.
		if(!StringUtils.isEmpty(backupFile.getDedupBackupId())) {
			BackupFile dedupifiedFile = fileDao.getBackupFile(userName, cloudName, backupFile.getDedupBackupId(),gatewayName);
			if(dedupifiedFile==null){
				logger.debug(FILE_NOT_FOUND +backupId);
				throw new ParacloudBackupException(FILE_NOT_FOUND ,507);
			}
			// the chunks and the device they were encrypted on are those of the deduplicated original
			backupFile = dedupifiedFile;
		}
		
		List<String> nameList = new ArrayList<>();
		logger.debug(" BEFORE DOWNLOADING Chunks  >>>>>> "+backupFile.getDeviceUUID());
		// Chunks are processed in the order the record lists them, and that order is kept in
		// nameList for the merge. A fresh access token is fetched for each chunk before its URL is
		// built.
		for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
			 String accessToken=oneDriveDao.getOneDriveAccessToken(authorizationTokenElement);
			 BufferedInputStream inputStream = null;
	            try{
	            	 // The URL is the live API base, the chunk's file id, then
	            	 // /content?download=true and the token. The debug line below logs the same
	            	 // URL without the token.
	            	 String url=PCHelperConstant.getLiveApiUrl()+chunkFile.getFileId()+"/content?download=true&access_token="+accessToken;
	            	logger.debug(" *****************NEW DOWNLOAD URL***************** " + PCHelperConstant.getLiveApiUrl()+chunkFile.getFileId()+"/content?download=true");
					inputStream = getInputStreamFromExternalStorage(url);
	                    
	              }catch(Exception e){
	            	  // fall back to the chunk's original source location
	            	  logger.trace(""+e);
	 			     logger.debug(ERROR_TRYING_TO_DOWNLOAD_FROM_ORIGINAL_SOURCE_PATH + e.getMessage());
	 			     String url=chunkFile.getFileSource();
	                  logger.debug(url+"Retry to download ....."+e.getMessage());
	                     // If the chunk's source URL also fails, getInputStreamFromExternalStorage
	                     // throws its 507 exception out of this method, and the remaining chunks
	                     // are not fetched.
	                     inputStream = getInputStreamFromExternalStorage(url);
	              }

			// Each chunk is decrypted to decrypted/<chunk file name> under the upload folder of
			// the record's device. A chunk name that repeats across records therefore reuses the
			// same file.
			getDecryptedFile(cloudName, saltKey, backupFile.getDeviceUUID(), chunkFile.getFileName(), inputStream);
			nameList.add(chunkFile.getFileName());
		}
		
		logger.debug(" After DOWNLOADING Chunks  >>>>>> "+backupFile.getDeviceUUID());
		
		// The decrypted chunks and the merge folder both live under the cloud's upload path
		// followed by the record's device UUID. The deviceUUID argument is only used for the
		// external copy.
		String path = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + backupFile.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		String destPath = path + MERGE;
		String destFile = destPath + "/" + backupFile.getFileName();
		File destFolder = new File(destPath);
		// Files left in the merge folder by an earlier restore are removed before merging; its
		// subfolders are kept.
		if (destFolder.exists())
			ResourceFileHelper.deleteAllChildFilesExcludingDirectories(destFolder);
		
		// Concatenates the decrypted chunks named in nameList, read from the decrypted folder,
		// into merge/<record file name>.
		FileUtils.merge(nameList, path+DECRYPTED, destFile);
		
		BufferedInputStream decryptedStream = null;
		try {
			// If the merged file cannot be opened, the error is only logged, and the returned
			// DownloadTO carries a null stream.
			decryptedStream = new BufferedInputStream(new FileInputStream(new File(destFile)), BUFFER_CHUNK_SIZE);
			logger.debug("************************DOWNLOADED*********************************" + destFile);
		} catch (FileNotFoundException e) {
			logger.trace(""+e);
			logger.error(e + " Unable to get decrypt file stream " + backupFile.getFileName(), e.getMessage());
		}
		
		// The external copy goes to the external download path for the cloud, then the deviceUUID
		// argument, then the fileName argument. An empty target is created first, and any copy
		// error is logged without failing the call.
		if (isExternalDownload) {
			String downloadPath = PCHelperConstant.getPropertyFileValueDefaultExtDownloadPath(cloudName) + deviceUUID
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			File sourceFile = new File(destFile);
			File file = new File(downloadPath + fileName);

			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				org.apache.commons.io.FileUtils.copyFile(sourceFile, file);
			} catch (IOException e) {
				logger.trace(""+e);
				logger.error("Error trying to copy files to download folder ..... " + e.getMessage());
			}
		}

		// mimeType and fileSize keep their initial null and 0. Callers get the stream, the md5
		// and, through setPath, the merged file's path.
		DownloadTO downloadTO = new DownloadTO(mimeType, decryptedStream, fileSize,backupFile.getMd5());
		downloadTO.setPath(destFile);
		return downloadTO;
	}

	
	/**
	 * Opens a buffered stream on the URL. Any failure, such as a malformed URL or an unreachable
	 * host, is rethrown as ParacloudBackupException with code 507. That exception is what triggers
	 * the source-path retry in restoreFileForExternalStorage.
	 */
	private BufferedInputStream getInputStreamFromExternalStorage(String url) {
		
		BufferedInputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new URL(url).openStream(), BUFFER_CHUNK_SIZE);
			return inputStream;
		} catch (Exception ex) {
			logger.trace(""+ex);
			throw new ParacloudBackupException("Error trying to Open file " + ex.getMessage(), 507);
		}
	}
	
	/**
	 * Decrypts one chunk stream into decrypted/<fileName> under the upload folder of deviceUUID.
	 * Unlike the ten-argument overload, it makes a single attempt. It also passes the device UUID
	 * where that overload passes a user name, and returns whatever fileEncryptionService.decrypt
	 * returns.
	 */
	private File getDecryptedFile(String cloudName, String saltKey, String deviceUUID, String fileName,
			BufferedInputStream inputStream) {
		String path = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		
		File decryptedDir = new File(path + DECRYPTED );
		if (!decryptedDir.exists())
			decryptedDir.mkdirs();
		// createFolders also ensures the merge folder next to decrypted, which
		// restoreFileForExternalStorage writes to afterwards.
		createFolders(path);
		
		File decryptedFile = new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
		
		decryptedFile = fileEncryptionService.decrypt(saltKey, deviceUUID, inputStream, decryptedFile);
		return decryptedFile;
	}
	
	/**
	 * Creates the decrypted and merge folders under pathname. createDecryptedDirs always returns a
	 * File, so the debug line runs on every call.
	 */
	private void createFolders(String pathname){
		File decryptedDir=createDecryptedDirs(pathname);
	    if(decryptedDir!=null){
	    	logger.debug("Directory created successfully");
	    }
	}

	/**
	 * Counts the files a restore request covers. A request naming a backup id counts as one file,
	 * without checking that the backup exists. Otherwise the count of all versions, or of latest
	 * records, under the device path and file name is returned.
	 */
	@Override
	public long countOfFilesToDownload(int cloudId, RestoreElement restoreElement, String userName) {
		long totalCount = 0;

		String cloudName = restoreElement.getCloudName();
		String deviceUUID = restoreElement.getDeviceUUID();
		String devicePath = restoreElement.getDevicePath();
		String fileName = restoreElement.getFileName();

		
		// A single backup id short-circuits the database counts.
		if (!StringUtils.isEmpty(restoreElement.getBackupId())) {
			return 1;
		}

		if (restoreElement.isDownloadAllVersions()) {
			totalCount = backupFileDao.totalCountOfAllBackupFileVersions(cloudId, cloudName, deviceUUID, devicePath, fileName, userName);
			
		} else {
			totalCount = backupFileDao.countOfBackupFileLatestRecords(cloudId, cloudName, deviceUUID, devicePath, fileName, userName);
			
		}
		return totalCount;
	}

	/**
	 * Streams every file selected by the restore request into the response as multipart parts. It
	 * returns the running count of files written, or -1 when nothing matches. For each file a
	 * header part is written first, then the decrypted chunk bytes follow with no further header.
	 * A path outside the upload folder fails with code 400, and a chunk that cannot be downloaded
	 * and has no replica fails with code 507.
	 */
	@Override
	public long restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName,
			HttpServletResponse response, int skipValue, long totalCount, long downloadedCount,
			Map<String, Long> fileVersionMap, boolean isEncodedEnabled, String serverModifiedTime) {
		
		// The count starts from the caller's value and grows by one for each file header written,
		// so several calls can continue one numbering.
		long downloadedCountTemp=downloadedCount;
		Map<String, Long> fileVersionMapTemp=fileVersionMap;
		
		int cloudId = cloud.getCloudId();
		String cloudName = restoreElement.getCloudName();
		String deviceUUID = restoreElement.getDeviceUUID();
		String devicePath = restoreElement.getDevicePath();
		String fileNameVal = restoreElement.getFileName();
		String restoreId = restoreElement.getRestoreBatchId();
		
		// The query carries the request's scope, the skip value and the caller's version map to
		// the path queries below.
		BackupFileQueryElement backupFileQueryElement = new BackupFileQueryElement();
		backupFileQueryElement.setCloudId(cloudId);
		backupFileQueryElement.setCloudName(cloudName);
		backupFileQueryElement.setUserName(userName);
		backupFileQueryElement.setDevicePath(devicePath);
		backupFileQueryElement.setFileName(fileNameVal);
		backupFileQueryElement.setDeviceUUID(deviceUUID);
		backupFileQueryElement.setSkipValue(skipValue);
		backupFileQueryElement.setFileVersionMap(fileVersionMapTemp);
		
		String uploadBasePath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName);
		// path is the device's working folder and restorePath the batch folder inside it, where
		// downloaded chunks and their decrypted copies are written.
		String path = uploadBasePath + deviceUUID
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

		String restorePath = path + restoreId + "/";

		// Both paths are canonicalised and must stay under the upload base. For example, with base
		// /data/up/ and device UUID ../etc, the path resolves to /data/etc, which is outside the
		// base. The request then fails with code 400 before any folder is created.
		if (!isWithinFolder(uploadBasePath, path) || !isWithinFolder(uploadBasePath, restorePath)) {
			logger.error("Restore path is outside the upload folder for device " + deviceUUID);
			throw new ParacloudBackupException("Invalid restore path", 400);
		}

		File restorePathDir = new File(restorePath);
		if (!restorePathDir.exists()) {
			restorePathDir.mkdirs();
		}
		
		// list holds records to fetch from cloud storage, pgBkpList images held on a named
		// gateway, and pgBkpNoGatewayList images with no gateway and no storage place. pgFileList
		// holds the gateway FileInfo found in the database.
		List<BackupFile> list = new ArrayList<>();
		List<FileInfo> pgFileList = new ArrayList<>();
		List<BackUpImage> pgBkpList = new ArrayList<>();
		List<BackUpImage> pgBkpNoGatewayList = new ArrayList<>();
		
		Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
	
		// A request for one backup id uses the record if it has chunks. Otherwise it falls back to
		// the backup image with that id and sorts it by where it is held.
		if(!StringUtils.isEmpty(restoreElement.getBackupId())) {
			logger.debug(" Only backup Id ............. "+restoreElement.getBackupId());
			BackupFile backupFile = backupFileDao.getBackupFilesForId(cloudId, cloudName,userName,device,restoreElement.getBackupId());
			if(backupFile != null && !CollectionUtils.isEmpty(backupFile.getChunkFiles())) {
				list.add(backupFile);
			}else {
				FileInfo fileInfo = fileDao.getFileFromPG(userName, cloudName, restoreElement.getBackupId(), false);
				// The id is parsed as an ObjectId, whose constructor throws
				// IllegalArgumentException for a string that is not a valid object id.
				BackUpImage bkpImage = backUpImageDao.getBackupFileForID(cloudId, new ObjectId(restoreElement.getBackupId()),userName, device);
				if(bkpImage != null && !StringUtils.isEmpty(bkpImage.getGatewayName())) {
					pgBkpList.add(bkpImage);
				}
				// An image with neither a gateway nor a storage place is searched for later on
				// every known gateway.
				if(bkpImage != null && StringUtils.isEmpty(bkpImage.getGatewayName()) && StringUtils.isEmpty(bkpImage.getStoragePlace())) {
					pgBkpNoGatewayList.add(bkpImage);
				}
				if(fileInfo != null) {
					// The gateway's FileInfo takes its md5 and timestamp from the image, so the
					// values recorded match the backup image rather than the gateway.
					if(bkpImage!=null) {
						fileInfo.setMd5(bkpImage.getMd5Checksum());
						fileInfo.setUploadedTimestamp(bkpImage.getLastClientModifiedTime());
					}
					pgFileList.add(fileInfo);
					logger.debug(fileInfo.getMd5() +" downloading from pg ............. "+restoreElement.getBackupId());
				}
			}
		}else if (restoreElement.isDownloadAllVersions()) {
			logger.debug("all-versions backup file........");
			backupFileQueryElement.setDownloadAllVersions(restoreElement.isDownloadAllVersions());
			// A null folder-level argument and false are passed here; restoreFilesFromCloudNew
			// passes its isImmediateFolderLevel value instead.
			List<BackUpImage> bkpImagelist = backupFileDao.getBackupFilesForGivenPathfromBackupImage(null,
					backupFileQueryElement, device, false,serverModifiedTime);
			for (BackUpImage backUpImage : bkpImagelist) {
					if(backUpImage != null && StringUtils.isEmpty(backUpImage.getGatewayName()) && StringUtils.isEmpty(backUpImage.getStoragePlace())
							&& CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
						pgBkpNoGatewayList.add(backUpImage);
					}
					if(StringUtils.isEmpty(backUpImage.getStoragePlace()) && !StringUtils.isEmpty(backUpImage.getGatewayName()))
					{
						FileInfo fileInfo = fileDao.getFileFromPG(userName, cloudName, backUpImage.getId().toString(),false);
						pgBkpList.add(backUpImage);		
						if(fileInfo!=null) {
							fileInfo.setMd5(backUpImage.getMd5Checksum());
							fileInfo.setUploadedTimestamp(backUpImage.getLastClientModifiedTime());
							pgFileList.add(fileInfo);
						}
					}else {
						// convertBkpImageToBackupFile returns null for an image without chunks, so
						// the converted record is used only when chunks exist. Otherwise the image
						// id and its md5 go to the old-table lookup.
						List<ObjectId> backupIds = new ArrayList<>();
						Map<String,String> md5Map = new HashMap<>();
						BackupFile backupFile = convertBkpImageToBackupFile(backUpImage);
						if (backUpImage != null && !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
							backupFile.setMd5(backUpImage.getMd5Checksum());
							list.add(backupFile);
						} else {
							backupIds.add(backUpImage.getId());
							md5Map.put(backUpImage.getId().toString(), backUpImage.getMd5Checksum());
						}

						// The lookup runs for every image; for an image with chunks, the id list
						// is empty.
						List<BackupFile> oldFiles = backupFileDao.getBackupFilesForBackupImageId(cloudName,
								userName, deviceUUID, cloudId, fileVersionMapTemp, backupIds,md5Map);
						if (!CollectionUtils.isEmpty(oldFiles)) {
							list.addAll(oldFiles);
						}
					}
				
			}
			logger.debug("end-all-versions backup file........");
		} else {
			logger.debug("Only latest versions ........");
			// Only latest versions: images are sorted the same way as in the all-versions branch,
			// using the latest-version query.
			List<BackUpImage> bkpImages = backupFileDao.getLatestBackupFilesForGivenPathFromBackupImage(backupFileQueryElement, null,serverModifiedTime);
			for(BackUpImage backUpImage : bkpImages) {
				if(backUpImage != null && StringUtils.isEmpty(backUpImage.getGatewayName()) && 
						StringUtils.isEmpty(backUpImage.getStoragePlace()) && CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
					pgBkpNoGatewayList.add(backUpImage);
				}
					if(StringUtils.isEmpty(backUpImage.getStoragePlace()) && !StringUtils.isEmpty(backUpImage.getGatewayName()))
					{
						if(backUpImage!=null) {
							pgBkpList.add(backUpImage);
						}
						FileInfo fileInfo = fileDao.getFileFromPG(userName, cloudName, backUpImage.getId().toString(),false);
						if(fileInfo!=null) {
							fileInfo.setMd5(backUpImage.getMd5Checksum());
							fileInfo.setUploadedTimestamp(backUpImage.getLastClientModifiedTime());
							pgFileList.add(fileInfo);
						}
					}else{
						List<ObjectId> backupIds = new ArrayList<>();
						Map<String,String> md5Map = new HashMap<>();
						BackupFile backupFile = convertBkpImageToBackupFile(backUpImage);
						if (backUpImage != null && !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
							backupFile.setMd5(backUpImage.getMd5Checksum());
							list.add(backupFile);
						} else {
							backupIds.add(backUpImage.getId());
							md5Map.put(backUpImage.getId().toString(), backUpImage.getMd5Checksum());
						}

						List<BackupFile> oldFiles = backupFileDao.getBackupFilesForBackupImageId(cloudName,
								userName, deviceUUID, cloudId, fileVersionMapTemp, backupIds,md5Map);
						if (!CollectionUtils.isEmpty(oldFiles)) {
							list.addAll(oldFiles);
						}
					}
			}
		}

		// -1 tells the caller nothing was found; no part has been written to the response yet.
		if (CollectionUtils.isEmpty(list) && CollectionUtils.isEmpty(pgBkpList) && CollectionUtils.isEmpty(pgBkpNoGatewayList)) {
			logger.debug(" No files for download .......... ");
			return -1;
		}

		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isODBEnabled = false;
		// Null entries are removed from the cloud's own list, so isGDEnabled later reads the same
		// cleaned list.
		licenseDetails.removeAll(Collections.singleton(null));

		for (CloudCustomisableDetails cloudCustomisableDetails : licenseDetails) {
			// The token element is built only when a license detail with exactly this name is
			// present. Otherwise element stays null and is passed as null to every download.
			if ("ODB Enabled".equals(cloudCustomisableDetails.getName())) {
				isODBEnabled = true;
				break;
			}
		}

		PciAuthorizationTokenElement element = null;
		if (isODBEnabled){
			
				logger.debug("  USER NAME .................... " + userName);
				User user = utilService.getUserInfoByName(cloudId, userName);
				if (user != null) {
					element = utilService.getPCITokenElement(cloudId, user.getUserId());
				}
				if (user != null && element!=null) {
					element.setUserName(user.getUserName());
				}
				
			}
		// From here the map counts the names seen in this call; the caller's map has already been
		// handed to the queries.
		fileVersionMapTemp=new HashMap<>();
		if (!CollectionUtils.isEmpty(list)) {
			// Newest upload first, so the newest copy of a name keeps it and older copies get
			// version suffixes.
			Collections.sort(list, new Comparator<BackupFile>() {
				@Override
				public int compare(BackupFile c1, BackupFile c2) {

					long t1 = c1.getUploadedTimestamp();
					long t2 = c2.getUploadedTimestamp();

					// descending order
					if (t2 > t1)
						return 1;
					if (t1 > t2)
						return -1;
					else
						return 0;
				}

			});
		}

		// Records sharing path and name are renamed in order. Example: three copies of report.pdf
		// at the same path, newest first, become report.pdf, report(Version-2).pdf and
		// report(Version-3).pdf. A name without a dot, such as notes, becomes notes(Version-2).
		for(BackupFile backupFile:list)
		{
			String mapKey = backupFile.getFilePath()+backupFile.getFileName();
			if(fileVersionMapTemp.containsKey(mapKey)) {
				Long versionVal = fileVersionMapTemp.get(mapKey);
				fileVersionMapTemp.remove(mapKey);
				long newVersion = versionVal+1;
				fileVersionMapTemp.put(mapKey, newVersion);
				int lastDot = backupFile.getFileName().lastIndexOf('.');
				// names without an extension get the version suffix at the end
				if (lastDot < 0) {
					lastDot = backupFile.getFileName().length();
				}
				String newFileName = backupFile.getFileName().substring(0, lastDot)+"(Version-"+newVersion+")"+backupFile.getFileName().substring(lastDot);
				backupFile.setFileName(newFileName);
				
			}
			else {
				fileVersionMapTemp.put(mapKey, 1L);
			}
		}
		
		// One part per record: the header is written once, then each decrypted chunk, in name
		// order, is written straight after it.
		for (BackupFile backupFile : list) {
			// backupId is appended to some cloud chunk names below to form the stored object name.
			String backupId = backupFile.getBackupId().toString();
			logger.debug("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$" + backupId);
			String fileName = backupFile.getFileName();
			String folderPath = backupFile.getFilePath();
			List<ChunkFile> chunkFileList = backupFile.getChunkFiles();
			// Chunks are written in part order of their names (part2 before part10).
			Collections.sort(chunkFileList, new Comparator<ChunkFile>() {
				@Override
				public int compare(ChunkFile d1, ChunkFile d2) {
	
					return CHUNK_NAME_ORDER.compare(d1.getFileName(), d2.getFileName());
				}
			});
			BufferedInputStream inputStream = null;

			List<String> nameList = new ArrayList<>();
			logger.debug(backupFile.getFileName() + "@#@#@#@##### Writing outside to stream ....download count>>"
					+ downloadedCountTemp);
			try {
				// The part opens with an empty line, the boundary line and a form-data line.
				// fileName and filePath are written as UTF-8 bytes, base64-encoded when
				// isEncodedEnabled is set.
				response.getOutputStream().println();
				response.getOutputStream().println("----PARABLUEOF");
				String partHeader = "Content-Disposition: form-data;";
				response.getOutputStream().println(partHeader);
				String fileNameHeader = getEncodedFileName(isEncodedEnabled, backupFile.getFileName());
				byte[] fileNameBytes = fileNameHeader.getBytes("UTF-8");
				response.getOutputStream().write(fileNameBytes);
				response.getOutputStream().println();
				String filePathHeader = getEncodedFilePath(isEncodedEnabled, backupFile.getFilePath());
				byte[] filePathBytes = filePathHeader.getBytes("UTF-8");
				response.getOutputStream().write(filePathBytes);
				response.getOutputStream().println();
				String clientModifiedTimeHeader = "clientModifiedTime:" + backupFile.getUploadedTimestamp();
				response.getOutputStream().println(clientModifiedTimeHeader);
				// accessTime is only sent when it is not 0.
				if(backupFile.getAccessTime() != 0) {
					String clientAccessTimeHeader = "accessTime:" + backupFile.getAccessTime();
					response.getOutputStream().println(clientAccessTimeHeader);
				}
				String md5 = "md5Checksum:" + backupFile.getMd5();
				response.getOutputStream().println(md5);

				logger.debug(" File md5 .......... " + md5);
				// The count is raised before it is written, so the first file of a call carries
				// downloadedCount + 1.
				downloadedCountTemp = downloadedCountTemp + 1;
				response.getOutputStream().println("count:" + downloadedCountTemp);
				response.getOutputStream().println();

			} catch (Exception e) {
				// The cause's simple class name is used when there is a cause, so a disconnect
				// wrapped in another exception is still recognised.
				String simpleName = (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
				logger.trace("" + e);
				logger.error("Error trying to write data .....%%%%%%%%% " + simpleName + "file path>>>"
						+ backupFile.getFilePath() + "file name>>>" + backupFile.getFileName() + e.getMessage());
				try {
					// BlukryptClientAbortException is unchecked, since this method declares no
					// throws, so it passes the IOException handler and ends the restore. Other
					// write errors close the output stream, and the chunk loop below still runs.
					if ("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
						deleteFilesUnderMergeAndDecrypt(path);
						logger.error(" throw client abort exception .......");
						throw new BlukryptClientAbortException("Client Aborted", 1);
					} else {
						response.getOutputStream().close();
					}
				} catch (IOException e1) {
					logger.trace("" + e1);
					logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());
				}
			}

			// Each chunk's stored name, container and owner come from the chunk detail for its
			// md5. The salt key and the decrypting user are chosen after the download.
			for (ChunkFile chunkFile : chunkFileList) {
				String saltKey = null;
				ChunkDetail chunkDetail = null;
				try {
					// The dedup value comes from the user's backup policy and narrows the chunk
					// detail search.
					String dedupVal = getDedupValue(userName);
					// The first lookup matches the user name as given; setting the last flag to
					// true repeats it ignoring case.
					chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, chunkFile.getMd5(), dedupVal,
							userName, false, false);
					if (chunkDetail == null) {
						logger.debug("................chunk detail is empty for userName " + userName
								+ " so search with userName case insesitive...........");
						chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, chunkFile.getMd5(),
								dedupVal, userName, false, true);
					}

					if (chunkDetail == null) {
						logger.debug("Chunk detail is null>>>>>>>>");
						// Without a detail, the chunk is looked for under its own file name and
						// storage path, in a container named after the lower-cased user.
						chunkDetail = new ChunkDetail();
						chunkDetail.setCloudChunkName(chunkFile.getFileName());
						chunkDetail.setCloudStoragePath(chunkFile.getCloudStoragePath());
						chunkDetail.setContainerName(userName.toLowerCase());
					} else {
						// The detail's storage path is copied onto the chunk, which is what
						// downloadFileFromCloud passes to the cloud service.
						chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
						if (StringUtils.isEmpty(chunkDetail.getContainerName())) {
							chunkDetail.setContainerName(userName.toLowerCase());
						}
					}

					logger.debug(chunkFile.getFileName() + "...md5...." + chunkFile.getMd5()
							+ "....CLOUD CHUNK NAME>>>>>>>>>" + chunkDetail.getCloudChunkName());
					StringBuilder fileNameToDownload = new StringBuilder(chunkDetail.getCloudChunkName());
					int occurance = StringUtils.countMatches(fileNameToDownload.toString(), ".");
					saltKey = getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), "backup");

					// The stored name gets .<backupId> appended when it has no dot. It is also
					// appended when the name has one dot, starts with part and the file has more
					// than one chunk. Example: abc becomes abc.<id>, and part2.abc in a
					// three-chunk file becomes part2.abc.<id>, while abc.def in a one-chunk file
					// is used as is.
					if (occurance == 0
							|| (occurance == 1
									&& ((chunkFileList.size() > 1 && fileNameToDownload.toString().startsWith("part"))))) {
						fileNameToDownload.append('.' + backupId);
					}
					// With the drive license flag set, the cloud chunk name is used without the
					// backup id suffix.
					boolean isGDEnabled = isGDEnabled(cloud.getCloudCustomisableDetails());
					String fileToDownload = fileNameToDownload.toString();
					if (isGDEnabled) {
						fileToDownload = chunkDetail.getCloudChunkName();
					}
					logger.debug(userName + " filename to download ......." + fileToDownload);

					// The container and owner from the chunk detail decide where the chunk is read
					// from, which may be another user's container.
					inputStream = downloadFileFromCloud(cloud, restorePath, fileToDownload, userName, cloudName,
							deviceUUID, element, chunkFile, backupFile, chunkDetail.getContainerName(),
							chunkDetail.getUserName(), chunkDetail);
					// A null stream for a one-dot name in a multi-chunk file starts the
					// brute-force path. That path rebuilds the file from the first revision with
					// the same path and name. A null result skips to the next chunk.
					if (inputStream == null && occurance == 1
							&& (chunkFileList.size() > 1)) {
						logger.debug(" Before writeDatatoStream bruteForceRestoreFromCloud... ");
						File decryptedFile = bruteForceRestoreFromCloud(cloud, cloudName, userName, backupFile,
								nameList, saltKey, fileName, folderPath, element, restorePath, device);
						if(decryptedFile == null) {
							continue;
						}
						downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path,
								restorePath, backupFile, decryptedFile);
						logger.debug(" after writeDatatoStream bruteForceRestoreFromCloud... ");
						continue;
					}
				} catch (ParacloudBackupException e) {
					logger.debug("Exception :" + e);
					logger.error("THE error code is>>>>>$$>>>>>" + e.getResponseCode());
					if (e.getResponseCode() == 404) {
						// nameList is cleared because the replica search refills it with the chunk
						// names it restores.
						nameList.clear();
						try {
							File decryptedFile = searchReplicaAndRestore(cloud, cloudName, userName, backupFile, nameList, saltKey,
									fileName, folderPath, element, restorePath, device);
							logger.debug(" Before writeDatatoStream searchReplicaAndRestore... ");
							downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path,
									restorePath, backupFile, decryptedFile);
							logger.debug(" After writeDatatoStream searchReplicaAndRestore... ");
							continue;
						} catch (Exception ex) {
							logger.trace("" + ex);
							logger.error(
									" Error in searchReplicaAndRestore - File not found ...." + ex.getMessage());
							try {
								if (inputStream != null) {
									inputStream.close();
								}
							} catch (IOException e1) {
								logger.trace("" + e1);
								logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());
							}
							inputStream = null;
						}
					}
					// Reached when the code is not 404 or the replica search failed; the restore
					// stops with code 507.
					throw new ParacloudBackupException("Azure download error", 507);
				} catch (Exception e) {
					try {
						if(inputStream != null){
							inputStream.close();
						}
					} catch (IOException e1) {
						logger.trace("" + e1);
						logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());

					}
					logger.trace("" + e);
					logger.error("Error trying to write data .....22222%%%%%%%%% file path>>>"
							+ backupFile.getFilePath() + "file name>>>" + backupFile.getFileName() + e.getMessage());
					logger.debug("ERROR Trying to download from orginal source path ..... " + e.getMessage());
					throw new ParacloudBackupException("Azure download error", 507);
				}

				// The decrypt key and user are chosen per chunk. The default is the requesting
				// user with product type "backup". A "ZallaVia" container switches to "sync" with a
				// fixed user name.
				String decryptUserName = userName;

				String productType = "backup";
				if (chunkDetail != null && "ZallaVia".equalsIgnoreCase(chunkDetail.getContainerName())) {
					productType = "sync";
					decryptUserName = "d8e87c0927539672f54462c837be0b7f";
				}
				logger.debug("#####Decrypt product type>>>>" + productType);

				// The salt key depends on the chunk's own upload timestamp, so the chunks of one
				// file can use different keys.
				saltKey = getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), productType);
				if (saltKey == null) {
					throw new ParacloudBackupException("Azure download error while get decrypt key", 400);
				}
				// When the chunk lives in another user's container, that owner's name from the
				// detail is used for decryption.
				if (chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getContainerName())
						&& !chunkDetail.getContainerName().equalsIgnoreCase(userName)) {
					decryptUserName = chunkDetail.getUserName();
				}

				// This repeats the container check after the owner rule, so a "ZallaVia" container
				// always ends with the fixed user name.
				if (chunkDetail != null && "ZallaVia".equalsIgnoreCase(chunkDetail.getContainerName())) {
					decryptUserName = "d8e87c0927539672f54462c837be0b7f";
				}

				logger.debug("@@@@@@@@@decrypt UserName$$$$$" + decryptUserName);
				// Decryption writes into decrypted/ under the batch folder. It tries the chosen
				// name, then its lower- and upper-case forms, then the parent backup's key.
				File decryptedFile = getDecryptedFile(cloudName, saltKey, deviceUUID, chunkFile.getFileName(),
						inputStream, decryptUserName, restorePath, chunkFile, cloudId, chunkDetail);
				// A chunk that could not be decrypted is skipped and nothing is written for it, so
				// the file sent is shorter.
				if(decryptedFile == null) {
					continue;
				}
				// Writes the decrypted bytes and deletes the file. The returned count is
				// unchanged, since it was raised together with the header.
				downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path, restorePath,
						backupFile, decryptedFile);
				nameList.add(chunkFile.getFileName());
				
			}
		}
		 // The comparator takes t1 from c2 and t2 from c1, which reverses the usual comparison and
		 // yields the order stated in its comment.
		 if (!CollectionUtils.isEmpty(pgFileList)) {
				Collections.sort(pgFileList, new Comparator<FileInfo>() {
					@Override
					public int compare(FileInfo c1, FileInfo c2) {

						long t1 = c2.getUploadedTimestamp();
						long t2 = c1.getUploadedTimestamp();

						// ascending order (oldest first)
						if (t2 > t1)
							return 1;
						if (t1 > t2)
							return -1;
						else
							return 0;
					}

				});
			}
		 
		 // Files on a named gateway: the FileInfo is requested from that gateway and the header is
		 // written. Each chunk is then fetched from the gateway's chunk folder and streamed.
		 for(BackUpImage pgBkp : pgBkpList) {
			 String backupId = pgBkp.getId().toString();
				logger.debug(backupId+"pgBkpList blukrypt gateway .........."+pgBkp.getGatewayName());
				// The factory comes from HttpClientUtil and gets a 15-second connect timeout; the
				// same factory is reused for every chunk request of this file.
				HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
				reqFactory.setConnectTimeout(15000);
				RestTemplate restTemplate = new RestTemplate(reqFactory);
				List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
				messageConverters.add(new MappingJackson2HttpMessageConverter());
				messageConverters.add(new ByteArrayHttpMessageConverter());
				// Jackson reads the FileInfo reply; the byte-array converter handles raw bodies.
				restTemplate.setMessageConverters(messageConverters);
				HttpHeaders headers = new HttpHeaders();
				headers.add("backupId", backupId);
				headers.add("cloudName", cloudName);
				// A GET carries the backup id and cloud name as headers; the string body is the
				// same for every gateway call here.
				HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
				FileInfo fileInfo =null;
				String url = "";
				try {
					url = "https://"+pgBkp.getGatewayName()+"/BluKryptBuilder/get/fileInfo/";
					ResponseEntity<FileInfo> result = restTemplate.exchange(url, HttpMethod.GET, entity,
							FileInfo.class);
						  fileInfo = result.getBody();
					
				} catch (Exception e) {
					logger.trace("" + e);
					logger.error(" error trying to connect to pgs ..."+e.getMessage());
				}
				logger.debug(url+" fileinfo recieved ....... "+fileInfo);
				// When the gateway gives no info, the file is skipped and nothing is written for
				// it.
				if(fileInfo == null) {
					continue;
				}else {
						logger.debug(fileInfo.getFileName()+" file meta info recieved .... "+fileInfo.getId());
						// The part takes its name from the backup image rather than from the
						// gateway's record.
						fileInfo.setFileName(pgBkp.getFileName());
						List<String> chunkFileList = fileInfo.getChunkFiles();
						Collections.sort(chunkFileList, CHUNK_NAME_ORDER);
						fileInfo.setUploadedTimestamp(pgBkp.getLastClientModifiedTime());
						logger.debug("@#@#@#@##### Writing outside to stream ....download count>>"+downloadedCountTemp);
						try {
							response.getOutputStream().println();
							response.getOutputStream().println("----PARABLUEOF");
							String partHeader = "Content-Disposition: form-data;";
							response.getOutputStream().println(partHeader);
							String fileNameHeader = getEncodedFileName(isEncodedEnabled, fileInfo.getFileName());
							byte[] fileNameBytes  = fileNameHeader.getBytes("UTF-8");
							response.getOutputStream().write(fileNameBytes);
							response.getOutputStream().println();
							String filePathHeader = getEncodedFilePath(isEncodedEnabled, fileInfo.getFilePath());
							byte[] filePathBytes  = filePathHeader.getBytes("UTF-8");
							response.getOutputStream().write(filePathBytes);
							response.getOutputStream().println();
							String clientModifiedTimeHeader = "clientModifiedTime:" + fileInfo.getUploadedTimestamp();
							response.getOutputStream().println(clientModifiedTimeHeader);
							if(fileInfo.getAccessTime() != 0) {
								String clientAccessTimeHeader = "accessTime:" + fileInfo.getAccessTime();
								response.getOutputStream().println(clientAccessTimeHeader);
							}
							// The md5 line carries the image's checksum of the whole file.
							String md5 = "md5Checksum:" + pgBkp.getMd5Checksum();
							response.getOutputStream().println(md5);
							
							logger.debug(" File md5 .......... "+md5);
							downloadedCountTemp=downloadedCountTemp+1;
							response.getOutputStream().println("count:"+downloadedCountTemp);
							response.getOutputStream().println();
							
						}catch(Exception e){
							String simpleName=(e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
							logger.trace("" + e);
							logger.error("Error trying to write data .....%%%%%%%%% "+simpleName+"file path>>>"+
							fileInfo.getFilePath()+"file name>>>"+fileInfo.getFileName()+e.getMessage());
							try {
								if ("ClientAbortException".equals(simpleName)|| "SocketException".equals(simpleName)) {
									deleteFilesUnderMergeAndDecrypt(path);
									logger.error(" throw client abort exception .......");
									throw new BlukryptClientAbortException("Client Aborted",1);
								} else {
									response.getOutputStream().close();
								}
							} catch (IOException e1) {
								logger.trace("" + e1);
								logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());
							}
						}
						
						// Chunk files sit under the upload path, the device UUID, the batch id
						// when there is one, then chunk. The full path is sent to the gateway as
						// the filePath header.
						String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
								+ fileInfo.getDeviceUUID();
						String batchId = fileInfo.getBatchId();
						logger.debug("@#@#@#Inside uploadAllChunksToCloud ..... "+batchId);
						if(!StringUtils.isEmpty(batchId)) {
							deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)+ fileInfo.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId;
						}
						logger.debug("@#@#@#Inside devicetempath ..... "+deviceTempPath);
						String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
						for(String chunkName : chunkFileList){
							// The original chunk name is kept for the cloud fallback, because the
							// extension is cut off below.
							String fileNameValue =chunkName;
							// Example: part3.abc_1.def has two dots, so the md5 is taken between
							// them, abc_1. The text from the last underscore is then dropped,
							// giving abc.
							String md5 = getMd5FromFileName(chunkName);
							logger.debug(chunkFilePath+" file from pg.................." + chunkName);

							// Gateway files of part chunks are addressed without their last
							// extension: part3.abc becomes part3.
							if (!StringUtils.isEmpty(chunkName) && chunkName.startsWith("part")) {
								int endIndex = chunkName.lastIndexOf('.');
								if (endIndex != -1)
									chunkName = chunkName.substring(0, endIndex);
							}
							String filePath = chunkFilePath + "/" + chunkName;
							// A fresh RestTemplate on the same factory reads the chunk body as
							// bytes.
							restTemplate = new RestTemplate(reqFactory);
							messageConverters = new ArrayList<>();
							messageConverters.add(new MappingJackson2HttpMessageConverter());
							messageConverters.add(new ByteArrayHttpMessageConverter());
							messageConverters.add(new StringHttpMessageConverter());
							messageConverters.add(new ResourceHttpMessageConverter());
							restTemplate.setMessageConverters(messageConverters);
							headers = new HttpHeaders();
							headers.add("filePath", filePath);
							entity = new HttpEntity<>("parameters", headers);
							url = "https://"+pgBkp.getGatewayName()+"/BluKryptBuilder/download/frompg/";
							logger.debug(" downloadpgBkpList pg url .............." +url);
							ResponseEntity<byte[]> resultObj;
							try {
								// By default RestTemplate throws for 4xx and 5xx replies, which
								// the catch below rethrows. A 204 reply returns normally and means
								// the gateway no longer has the chunk.
								resultObj = restTemplate.exchange(url, HttpMethod.GET, entity,
										byte[].class);
								byte[] bytes = resultObj.getBody();
								// The chunk is then looked up by md5 and fetched from cloud
								// storage through its detail; without a detail, nothing is written
								// for it.
								if(resultObj.getStatusCode().equals(HttpStatus.NO_CONTENT)) {
									logger.error("downloadpgBkpList file does not exist in pg..... ");
									String dedupVal = getDedupValue(userName);
									ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5, dedupVal,
											userName, false, false);
									if (chunkDetail == null) {
										logger.debug("................chunk detail is empty for userName " + userName
												+ " so search with userName case insesitive...........");
										chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5,
												dedupVal, userName, false, true);
									}
									if(chunkDetail != null) {
										chunkName = chunkDetail.getCloudChunkName();
										ChunkFile chunkFile = getChunkFileFromDetail(fileNameValue,chunkDetail);
										BackupFile backupFile = getBackupFile(fileInfo);
										// Here the lower-cased container name is passed as both
										// the user and the container, and the detail's lower-cased
										// user name as the folder.
										BufferedInputStream inputStream = downloadFileFromCloud(cloud, restorePath, chunkName, chunkDetail.getContainerName().toLowerCase(), cloudName,
												deviceUUID, element, chunkFile, backupFile, chunkDetail.getContainerName().toLowerCase(),
												chunkDetail.getUserName().toLowerCase(), chunkDetail);
										String saltKey = getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), "backup");
										if (saltKey == null) {
											throw new ParacloudBackupException(
													"Azure download error while get decrypt key", 400);
										}
										// The decrypting user is the account named by the
										// container when that account exists, else the detail's
										// user name.
										User user = utilService.getUserInfoByName(cloudId, chunkDetail.getContainerName());
										File decryptedFile =getDecryptedFile(cloudName, saltKey, backupFile.getDeviceUUID(), chunkFile.getFileName(), inputStream,
												user != null ? user.getUserName() : chunkDetail.getUserName(),restorePath,chunkFile,cloudId,chunkDetail);
										downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path, restorePath, backupFile,
												decryptedFile);
									}
									continue;
								}
								   // Bytes from the gateway are streamed as they came, without
								   // decryption.
								   InputStream input = new ByteArrayInputStream(bytes); 
								   writeDataToStream(response,path,fileInfo,chunkName,filePath,input);
							  
							}catch(Exception e) {
								logger.trace("" + e);
								logger.error("Exception While Restoring Files From Cloud :" + e.getMessage());
								// Any failure ends the restore; the exception goes to the caller.
								throw e;
							}
						}
					}
			 
		 }
		 
			// Files with no known gateway: every known gateway is asked for the file info, and the
			// first one that answers serves all chunks of the file.
			for(BackUpImage pgBkp:pgBkpNoGatewayList) {
				String backupId = pgBkp.getId().toString();
				logger.error(backupId+"pgBkpNoGatewayList blukrypt gateway .........."+pgBkp.getGatewayName());
				HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
				reqFactory.setConnectTimeout(15000);
				RestTemplate restTemplate = new RestTemplate(reqFactory);
				List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
				messageConverters.add(new MappingJackson2HttpMessageConverter());
				messageConverters.add(new ByteArrayHttpMessageConverter());
				restTemplate.setMessageConverters(messageConverters);
				HttpHeaders headers = new HttpHeaders();
				headers.add("backupId", backupId);
				headers.add("cloudName", cloudName);
				// Unlike the named-gateway request, this one also sends the image owner's user
				// name and uses the user fileInfo endpoint.
				headers.add("userName",pgBkp.getUserName());
				HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
				FileInfo fileInfo =null;
				// Gateways are tried in the order the DAO returns them; those without a name are
				// skipped.
				List<PrivacyGateway> pgList = backupFileDao.getAllGateways(cloudId);
				String gateWayName = "";
				// ask each known gateway until one returns the file info
				for (PrivacyGateway privacyGateway : pgList) {
					
					if (StringUtils.isEmpty(privacyGateway.getGatewayName())) {
						continue;
					}
					try {
						String url = "https://" + privacyGateway.getGatewayName() + "/BluKryptBuilder/get/user/fileInfo/";
						ResponseEntity<FileInfo> result = restTemplate.exchange(url, HttpMethod.GET, entity,
								FileInfo.class);
						fileInfo = result.getBody();
						gateWayName = privacyGateway.getGatewayName();
						logger.error(privacyGateway.getGatewayName() + " fileinfo recieved ....... " + fileInfo);
					} catch (Exception e) {
						logger.trace("" + e);
						logger.error(" pgBkpNoGatewayList trying to get fileinfo from Pg...... " + e.getMessage());
					}
					if(fileInfo!=null) {
						break;
					}
				}
				
				// When no gateway knows the file, a header and a fixed notice text are written in
				// place of its bytes, and the count still rises by one.
				if (fileInfo == null) {
					downloadedCountTemp=createEmptyFileContents(response,pgBkp,downloadedCountTemp,totalCount,isEncodedEnabled);
				}
				if(fileInfo !=null){
						logger.error(fileInfo.getFileName()+" file meta info recieved .... "+fileInfo.getId());
						List<String> chunkFileList = fileInfo.getChunkFiles();
						Collections.sort(chunkFileList, CHUNK_NAME_ORDER);
						fileInfo.setUploadedTimestamp(pgBkp.getLastClientModifiedTime());
						logger.debug("@#@#@#@##### Writing outside to stream ....download count>>"+downloadedCountTemp);
						try {
							response.getOutputStream().println();
							response.getOutputStream().println("----PARABLUEOF");
							String partHeader = "Content-Disposition: form-data;";
							response.getOutputStream().println(partHeader);
							String fileNameHeader = getEncodedFileName(isEncodedEnabled, fileInfo.getFileName());
							byte[] fileNameBytes  = fileNameHeader.getBytes("UTF-8");
							response.getOutputStream().write(fileNameBytes);
							response.getOutputStream().println();
							String filePathHeader = getEncodedFilePath(isEncodedEnabled, fileInfo.getFilePath());
							byte[] filePathBytes  = filePathHeader.getBytes("UTF-8");
							response.getOutputStream().write(filePathBytes);
							response.getOutputStream().println();
							String clientModifiedTimeHeader = "clientModifiedTime:" + fileInfo.getUploadedTimestamp();
							response.getOutputStream().println(clientModifiedTimeHeader);
							if(fileInfo.getAccessTime() != 0) {
								String clientAccessTimeHeader = "accessTime:" + fileInfo.getAccessTime();
								response.getOutputStream().println(clientAccessTimeHeader);
							}
							String md5 = "md5Checksum:" + pgBkp.getMd5Checksum();
							response.getOutputStream().println(md5);
							
							logger.debug(" File md5 .......... "+md5);
							downloadedCountTemp=downloadedCountTemp+1;
							response.getOutputStream().println("count:"+downloadedCountTemp);
							response.getOutputStream().println();
							
						}catch(Exception e){
							String simpleName=(e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
							logger.trace("" + e);
							logger.error("Error trying to write data .....%%%%%%%%% "+simpleName+"file path>>>"+
							fileInfo.getFilePath()+"file name>>>"+fileInfo.getFileName()+e.getMessage());
							try {
								if ("ClientAbortException".equals(simpleName)|| "SocketException".equals(simpleName)) {
									deleteFilesUnderMergeAndDecrypt(path);
									logger.error(" throw client abort exception .......");
									throw new BlukryptClientAbortException("Client Aborted",1);
								} else {
									response.getOutputStream().close();
								}
							} catch (IOException e1) {
								logger.trace("" + e1);
								logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());
							}
						}
						
						String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
								+ fileInfo.getDeviceUUID();
						String batchId = fileInfo.getBatchId();
						if(!StringUtils.isEmpty(batchId)) {
							deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)+ fileInfo.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR+batchId;
						}
						logger.error(batchId+"@#@#@#Inside restore ..... "+deviceTempPath);
						String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
						for(String chunkName : chunkFileList){
							String fileNameValue =chunkName;
							logger.debug(chunkFilePath+" file from pg.................." + chunkName);
							String md5 = getMd5FromFileName(chunkName);
							if (!StringUtils.isEmpty(chunkName) && chunkName.startsWith("part")) {
								int endIndex = chunkName.lastIndexOf('.');
								if (endIndex != -1)
									chunkName = chunkName.substring(0, endIndex);
							}
							String filePath = chunkFilePath + "/" + chunkName;
							restTemplate = new RestTemplate(reqFactory);
							messageConverters = new ArrayList<>();
							messageConverters.add(new MappingJackson2HttpMessageConverter());
							messageConverters.add(new ByteArrayHttpMessageConverter());
							messageConverters.add(new StringHttpMessageConverter());
							messageConverters.add(new ResourceHttpMessageConverter());
							restTemplate.setMessageConverters(messageConverters);
							headers = new HttpHeaders();
							headers.add("filePath", filePath);
							entity = new HttpEntity<>("parameters", headers);
							// The gateway that answered the info request is used for every chunk
							// of this file.
							String url = "https://"+gateWayName+"/BluKryptBuilder/download/frompg/";
							logger.debug(" downloadpgBkpNoGatewayList pg url .............." +url);
							ResponseEntity<byte[]> resultObj;
							try {
								resultObj = restTemplate.exchange(url, HttpMethod.GET, entity,
										byte[].class);
								// A 204 reply leads to the same md5 lookup and cloud fallback as
								// for named gateways.
								if(resultObj.getStatusCode().equals(HttpStatus.NO_CONTENT)) {
									logger.debug("file does not exist in pg. try parent file.... ");
									String dedupVal = getDedupValue(userName);
									ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5, dedupVal,
											userName, false, false);
									if (chunkDetail == null) {
										logger.debug("................chunk detail is empty for userName " + userName
												+ " so search with userName case insesitive...........");
										chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5,
												dedupVal, userName, false, true);
									}
									if(chunkDetail != null) {
										ChunkFile chunkFile = getChunkFileFromDetail(fileNameValue,chunkDetail);
										BackupFile backupFile = getBackupFile(fileInfo);
										chunkName = chunkDetail.getCloudChunkName();
										BufferedInputStream inputStream = downloadFileFromCloud(cloud, restorePath, chunkName, chunkDetail.getContainerName().toLowerCase(), cloudName,
												deviceUUID, element, chunkFile, backupFile, chunkDetail.getContainerName().toLowerCase(),
												chunkDetail.getUserName().toLowerCase(), chunkDetail);
										String saltKey = getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), "backup");
										if (saltKey == null) {
											throw new ParacloudBackupException(
													"Azure download error while get decrypt key", 400);
										}
										User user = utilService.getUserInfoByName(cloudId, chunkDetail.getContainerName());
										File decryptedFile =getDecryptedFile(cloudName, saltKey, backupFile.getDeviceUUID(), chunkFile.getFileName(), inputStream,
												user != null ? user.getUserName() : chunkDetail.getUserName(),restorePath,chunkFile,cloudId,chunkDetail);
										downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path, restorePath, backupFile,
												decryptedFile);
									}
									continue;
								}
								// Here the body is read only after the 204 check.
								byte[] bytes = resultObj.getBody();
								   InputStream input = new ByteArrayInputStream(bytes); 
								   writeDataToStream(response,path,fileInfo,chunkName,filePath,input);
							  
							}catch(Exception e) {
								logger.trace("" + e);
								logger.error("Exception While Restoring Files From Cloud :" + e.getMessage());
								throw e;
							}
						}
					}
			 
		 }
		 
		// The returned count includes every header written in this call, each file counting once.
		return downloadedCountTemp;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The target
	 * must equal the base or start with the base plus a separator: /data/up/dev is inside
	 * /data/up, /data/up2 is not. If either path cannot be resolved, the answer is false.
	 */
	private static boolean isWithinFolder(String baseFolder, String target) {
		try {
			String basePath = new File(baseFolder).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
		} catch (IOException e) {
			logger.trace("" + e);
			return false;
		}
	}

	/**
	 * Reads the dedup value of the user's backup policy on cloud id 1; a user that is not found
	 * gives null.
	 */
	private String getDedupValue(String userName) {
		String dedupVal = null;
		User user = utilService.getUserInfoByName(1, userName);
		if(user != null) {
			BackupPolicy backupPolicy = utilService.getBackupPolicy(1, user.getPolicyName());
			dedupVal = backupPolicy.getDedup();
		}
		return dedupVal;
	}

	/**
	 * Streams the selected files with per-chunk headers. Each chunk gets its own header part
	 * marked isAChunkFile:true, followed by its bytes, and each file ends with a header marked
	 * isAChunkFile:false. A missing chunk gets a header and a fixed notice text instead of bytes,
	 * and the file's remaining chunks are skipped. A batch path outside the upload folder gives
	 * status 400 and a failed path query status 500, both returning -1; -1 is also returned when
	 * nothing matches.
	 */
	@Override
	public long restoreFilesFromCloudNew(Cloud cloud, RestoreElement restoreElement, String userName,
			HttpServletResponse response, int skipValue, long totalCount, long downloadedCount,
				Map<String, Long> fileVersionMap,String isImmediateFolderLevel, boolean isEncodedEnabled, String serverModifiedTime) {
		
		long downloadedCountTemp = downloadedCount;
		Map<String, Long> fileVersionMapTemp = fileVersionMap;
		int cloudId = cloud.getCloudId();
		
		String cloudName = restoreElement.getCloudName();
		String deviceUUID = restoreElement.getDeviceUUID();
		String devicePath = restoreElement.getDevicePath();
		String fileNameVal = restoreElement.getFileName();
		String restoreId = restoreElement.getRestoreBatchId();
		BackupFileQueryElement backupFileQueryElement = new BackupFileQueryElement();
		backupFileQueryElement.setCloudId(cloudId);
		backupFileQueryElement.setCloudName(cloudName);
		backupFileQueryElement.setUserName(userName);
		backupFileQueryElement.setDevicePath(devicePath);
		backupFileQueryElement.setFileName(fileNameVal);
		backupFileQueryElement.setDeviceUUID(deviceUUID);
		backupFileQueryElement.setSkipValue(skipValue);
		backupFileQueryElement.setFileVersionMap(fileVersionMapTemp);
		
		String pathPrefix = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName);
		String path = pathPrefix + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		String restorePath = path + restoreId+"/";

		// Unlike restoreFilesFromCloud, this does not throw: it sets status 400 and returns -1.
		// isWithinDirectory rejects the base folder itself, so an empty device UUID also fails
		// here.
		if (!isWithinDirectory(pathPrefix, path) || !isWithinDirectory(pathPrefix, restorePath)) {
			logger.error("##batch id >>>>" + restoreId + " restore path is outside the upload folder, so return");
			response.setStatus(400);
			return -1;
		}

		File restorePathDir = new File(restorePath);
		if (!restorePathDir.exists()) {
			restorePathDir.mkdirs();
		}
		List<BackupFile> list = new ArrayList<BackupFile>();
		List<FileInfo> pgFileList = new ArrayList<FileInfo>();
		List<BackUpImage> pgBkpList = new ArrayList<BackUpImage>();
		List<BackUpImage> pgBkpNoGatewayList = new ArrayList<BackUpImage>();
		
		Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
		 
		// One backup id: the record is used when it has chunks. Otherwise the image decides
		// between the gateway and no-gateway lists. When no gateway info exists and the image
		// names no gateway, a one-chunk record is built from the image.
		if (!StringUtils.isEmpty(restoreElement.getBackupId())) {
			logger.debug("##batch id >>>>" + restoreId + " Only backup Id check ............. "+restoreElement.getBackupId());
			BackupFile backupFile = backupFileDao.getBackupFilesForId(cloudId,cloudName,userName,device,restoreElement.getBackupId());
			//Parent backup 
			if(backupFile != null && !CollectionUtils.isEmpty(backupFile.getChunkFiles()))
			{
				list.add(backupFile);
			}
			else
			{		
				FileInfo fileInfo = fileDao.getFileFromPG(userName, cloudName, restoreElement.getBackupId(), false);
				BackUpImage bkpImage = backUpImageDao.getBackupFileForID(cloudId,new ObjectId(restoreElement.getBackupId()), userName, device);
				if(bkpImage != null && !StringUtils.isEmpty(bkpImage.getGatewayName()))
				{
					pgBkpList.add(bkpImage);
				}
				if(bkpImage != null && StringUtils.isEmpty(bkpImage.getGatewayName()) && StringUtils.isEmpty(bkpImage.getStoragePlace()))
				{
					pgBkpNoGatewayList.add(bkpImage);
				}
				if(fileInfo != null)
				{
					if(bkpImage != null) {
						fileInfo.setMd5(bkpImage.getMd5Checksum());
						fileInfo.setUploadedTimestamp(bkpImage.getLastClientModifiedTime());
					}
					pgFileList.add(fileInfo);
					logger.debug(fileInfo.getMd5() + " downloading from pg ............. "+restoreElement.getBackupId());
				}
				// The built record has a single chunk named <md5>.<image id>, so the cloud is
				// asked for that object.
				if(fileInfo == null && bkpImage != null && StringUtils.isEmpty(bkpImage.getGatewayName()))
				{
					logger.debug("inside no pg and no chunk files list$$$$$$$$$$$$ ");
					createBackupFile(list, bkpImage);
				}	
			}
		}
		else if (restoreElement.isDownloadAllVersions()) {
			logger.debug("##batch id >>>>" + restoreId + " all-versions backup file........");			
			backupFileQueryElement.setDownloadAllVersions(restoreElement.isDownloadAllVersions());			
			// isImmediateFolderLevel goes to the query. A null result sets status 500 and returns
			// -1 before any part is written.
			List<BackUpImage> bkpImagelist = backupFileDao.getBackupFilesForGivenPathfromBackupImage(isImmediateFolderLevel, backupFileQueryElement, device,false, serverModifiedTime);
			if(bkpImagelist == null)
			{
				logger.debug("##batch id >>>>" + restoreId + " bkpimaged is null>>>>>>>>>>>so return");
				response.setStatus(500);
				return -1;
			}
			for(BackUpImage backUpImage:bkpImagelist)
			{
				//Entry for files in NO GATEWAY
				if(backUpImage != null && StringUtils.isEmpty(backUpImage.getGatewayName()) && StringUtils.isEmpty(backUpImage.getStoragePlace())
						&& CollectionUtils.isEmpty(backUpImage.getChunkFiles()))
				{
					pgBkpNoGatewayList.add(backUpImage);
				}
				//PG Backup
				if(StringUtils.isEmpty(backUpImage.getStoragePlace()) && !StringUtils.isEmpty(backUpImage.getGatewayName()))
				{
					FileInfo fileInfo = fileDao.getFileFromPG(userName, cloudName, backUpImage.getId().toString(), false);
					pgBkpList.add(backUpImage);
					if(fileInfo != null)
					{
						fileInfo.setMd5(backUpImage.getMd5Checksum());
						fileInfo.setUploadedTimestamp(backUpImage.getLastClientModifiedTime());
						pgFileList.add(fileInfo);
					}					
					// Gateway images never reach the cloud lists below.
					continue;
				}
				// An image without chunks borrows the chunk list of a parent image with the same
				// md5 on this device. The image is saved with that list, so later restores find it
				// directly.
				if(CollectionUtils.isEmpty(backUpImage.getChunkFiles()))
				{
					logger.debug("Chunk is empty so get chunk from MD5");
					BackUpImage parentBkpImage = backupFileDao.getParentBackupImageForMd5(cloudId, backUpImage.getMd5Checksum(), device);
					if(parentBkpImage != null && !CollectionUtils.isEmpty(parentBkpImage.getChunkFiles()))
					{
						backUpImage.setChunkFiles(parentBkpImage.getChunkFiles());
						backUpImageDao.saveImageToBackUp(cloudId, backUpImage, device);
					}
				}
				// The record is taken when the image has chunks; otherwise its id and md5 go to
				// the old-table lookup.
				BackupFile backupFile = convertBkpImageToBackupFile(backUpImage);
				List<ObjectId> backupIds = new ArrayList<ObjectId>();
				Map<String,String> md5Map = new HashMap<String,String>();
				if(backUpImage != null && !CollectionUtils.isEmpty(backUpImage.getChunkFiles()))
				{
					backupFile.setMd5(backUpImage.getMd5Checksum());
					list.add(backupFile);
				}
				else{
					backupIds.add(backUpImage.getId());
					md5Map.put(backUpImage.getId().toString(), backUpImage.getMd5Checksum());
				}
				List<BackupFile> oldFiles = backupFileDao.getBackupFilesForBackupImageId(cloudName,userName,deviceUUID,cloudId,fileVersionMapTemp,backupIds,md5Map);				
				if(!CollectionUtils.isEmpty(oldFiles)){
					list.addAll(oldFiles);
				}	
			}
			logger.debug("##batch id >>>>" + restoreId + " end-all-versions backup file........");

		
		}else {
			logger.debug("##batch id >>>>" + restoreId + " Only latest versions ........");
			// Latest versions use the same query, with the flag set to true.
			List<BackUpImage> bkpImages = backupFileDao.getBackupFilesForGivenPathfromBackupImage(
					isImmediateFolderLevel, backupFileQueryElement, device, true,serverModifiedTime);

			if (bkpImages == null) {
				logger.debug("##batch id >>>>" + restoreId + " bkpimaged is null>>>>>>>>>>>so return");
				response.setStatus(500);
				return -1;
			}

			// Ids of images without chunks are gathered over the whole loop and looked up in a
			// single call.
			List<ObjectId> backupIds = new ArrayList<ObjectId>();			
			Map<String,String> md5Map = new HashMap<String,String>();
			for (BackUpImage backUpImage : bkpImages) {

				if (backUpImage != null && StringUtils.isEmpty(backUpImage.getGatewayName())
						&& StringUtils.isEmpty(backUpImage.getStoragePlace())
						&& CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
					pgBkpNoGatewayList.add(backUpImage);
				}
				// PG Backup
				if (StringUtils.isEmpty(backUpImage.getStoragePlace())
						&& !StringUtils.isEmpty(backUpImage.getGatewayName())) {
					if (backUpImage != null)
						pgBkpList.add(backUpImage);
					FileInfo fileInfo = fileDao.getFileFromPG(userName, cloudName, backUpImage.getId().toString(),
							false);					
					if (fileInfo != null) {
						fileInfo.setMd5(backUpImage.getMd5Checksum());
						fileInfo.setUploadedTimestamp(backUpImage.getLastClientModifiedTime());
						pgFileList.add(fileInfo);
					}
					continue;
				} 
				
				if (CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
					BackUpImage parentFile = backupFileDao.getParentBackupImageForMd5(cloudId,
							backUpImage.getMd5Checksum(), device);
					logger.debug("Chunk is empty so get chunk from MD5:" + backUpImage.getChunkFiles());
					if (parentFile != null && !CollectionUtils.isEmpty(parentFile.getChunkFiles())) {
						backUpImage.setChunkFiles(parentFile.getChunkFiles());
						backUpImageDao.saveImageToBackUp(cloudId, backUpImage, device);
					}
				}
				
				logger.debug(" convert to chunk ....");
				BackupFile backupFile = convertBkpImageToBackupFile(backUpImage);
				
				if (backUpImage != null && !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
					backupFile.setMd5(backUpImage.getMd5Checksum());
					list.add(backupFile);
				} else {
					backupIds.add(backUpImage.getId());
					md5Map.put(backUpImage.getId().toString(), backUpImage.getMd5Checksum());
				}
			}

			// Records found in the old table are added, and each found record's id is then removed
			// from backupIds.
			List<BackupFile> oldFiles = backupFileDao.getBackupFilesForBackupImageId(cloudName, userName, deviceUUID, cloudId, fileVersionMapTemp,backupIds,md5Map);
			List<ObjectId> leftoutBackupIds = new ArrayList<ObjectId> ();
			if (!CollectionUtils.isEmpty(oldFiles)) {
				list.addAll(oldFiles);
			}
			//Files which are not migrated back to new table
			for(BackupFile backupFile:oldFiles){
				leftoutBackupIds.add(backupFile.getBackupId());
			}
			
			//Let's delete left out backups
			backupIds.removeAll(leftoutBackupIds);
			
			// The remaining ids belong to images found in neither place. Example: ids A and B have
			// no chunks and the old table returns B, so A is left and gets a one-chunk record from
			// createBackupFile.
			for (BackUpImage backUpImage : bkpImages) {				
				if (backupIds.contains(backUpImage.getId())) {
					createBackupFile(list, backUpImage);					
				}
			}
			
		}

		if (CollectionUtils.isEmpty(list) && CollectionUtils.isEmpty(pgBkpList) && CollectionUtils.isEmpty(pgBkpNoGatewayList)) {
			logger.debug("##batch id >>>>" + restoreId + " No files for download .......... ");
			return -1;
		}


		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isODBEnabled = false;
		licenseDetails.removeAll(Collections.singleton(null));
		for (CloudCustomisableDetails cloudCustomisableDetails : licenseDetails) {
			if ("ODB Enabled".equals(cloudCustomisableDetails.getName())) {
				isODBEnabled = true;
				break;
			}
		}

		PciAuthorizationTokenElement element = null;
		if (isODBEnabled) {
			logger.debug("  USER NAME .................... "+ userName);
			User user =utilService.getUserInfoByName(cloudId, userName);
			element = user == null ? null : utilService.getPCITokenElement(cloudId, user.getUserId());
			if (user != null && element != null) {
				element.setUserName(user.getUserName());
			}
		}

	    //Let's resort the files if same name available then put version
		fileVersionMapTemp = new HashMap<String, Long>();
		//Sort files on upload time
		if (!CollectionUtils.isEmpty(list)) {
			Collections.sort(list, new Comparator<BackupFile>(){
				@Override
				public int compare(BackupFile c1, BackupFile c2) {

					long t1 = c1.getUploadedTimestamp();
					long t2 = c2.getUploadedTimestamp();
					if (t2 > t1) {
						return 1;
					} else if (t1 > t2) {
						return -1;
					} else {
						return 0;
					}
				}				
			});
		}
		// Same renaming as in restoreFilesFromCloud, with FilenameUtils deciding whether there is
		// an extension: a.txt becomes a(Version-2).txt, and README becomes README(Version-2).
		for(BackupFile backupFile : list){
			String mapKey = backupFile.getFilePath() + backupFile.getFileName();
			if(fileVersionMapTemp.containsKey(mapKey)){
				Long versionVal = fileVersionMapTemp.get(mapKey);
				fileVersionMapTemp.remove(mapKey);
				versionVal++;
				fileVersionMapTemp.put(mapKey, versionVal);
				String newFileName = null;
				if(StringUtils.isNotEmpty(FilenameUtils.getExtension(backupFile.getFileName()))){
					int lastDot = backupFile.getFileName().lastIndexOf('.');
					 newFileName = backupFile.getFileName().substring(0, lastDot) + "(Version-"
							+ versionVal + ")" + backupFile.getFileName().substring(lastDot);
					
				}else{
					newFileName = backupFile.getFileName() + "(Version-" + versionVal + ")";
				}
				
				backupFile.setFileName(newFileName);
				
	    	}else{
	    		fileVersionMapTemp.put(mapKey, 1L);
	    	}
	    }
		
		//Sort gateway backups on modified time
		if (!CollectionUtils.isEmpty(pgBkpList)) {
			// Gateway images are sorted by client modified time, oldest first, since the
			// comparator swaps its operands.
			Collections.sort(pgBkpList, new Comparator<BackUpImage>(){
			@Override
				public int compare(BackUpImage c1, BackUpImage c2) {

					long t1 = c2.getLastClientModifiedTime();
					long t2 = c1.getLastClientModifiedTime();
					if (t2 > t1) {
						return 1;
					} else if (t1 > t2) {
						return -1;
					} else {
						return 0;
					}
				}					
			});
		}
		// Gateway images share the version map with the cloud records. A gateway image with the
		// same device path and name as a cloud record already named a.txt is renamed
		// a(Version-2).txt.
		for (BackUpImage backupFile : pgBkpList) {
	    	String mapKey = backupFile.getDevicePath() + backupFile.getFileName();
			if(fileVersionMapTemp.containsKey(mapKey)){
				Long versionVal = fileVersionMapTemp.get(mapKey);
				fileVersionMapTemp.remove(mapKey);
				versionVal++;
				fileVersionMapTemp.put(mapKey, versionVal);
				String newFileName = null;
				if(StringUtils.isNotEmpty(FilenameUtils.getExtension(backupFile.getFileName()))){
					int lastDot = backupFile.getFileName().lastIndexOf('.');
					newFileName = backupFile.getFileName().substring(0, lastDot) + "(Version-"
							+ versionVal + ")" + backupFile.getFileName().substring(lastDot);
				}else{
					newFileName = backupFile.getFileName() + "(Version-" + versionVal + ")";
				}
				backupFile.setFileName(newFileName);
	    	}else{
	    		fileVersionMapTemp.put(mapKey, 1L);
	    	}
	    }
		
		for (BackupFile backupFile : list) {
			// The record's string id is appended to stored chunk names below.
			String backupId = backupFile.getId();
			String fileName = backupFile.getFileName();
			String folderPath = backupFile.getFilePath();
			List<ChunkFile> chunkFileList = backupFile.getChunkFiles();
            //Let's sort the chunks
			Collections.sort(chunkFileList,new Comparator<ChunkFile>()
			{
				@Override
				public int compare(ChunkFile d1, ChunkFile d2) {
					return CHUNK_NAME_ORDER.compare(d1.getFileName(), d2.getFileName());
				}

			});
			
			BufferedInputStream inputStream = null;

			List<String> nameList = new ArrayList<String>();
			logger.debug(backupFile.getFileName()+"@#@#@#@##### Writing outside to stream ....download count>>"+downloadedCountTemp);

			// The flag is cleared at the start of each iteration, so after the loop it tells
			// whether the last iteration wrote chunk bytes.
			boolean isChunksDownloaded = false;

			for (final ChunkFile chunkFile : chunkFileList) {
				File decryptedFile = null;
				String saltKey = null;
				ChunkDetail chunkDetail = null;
				isChunksDownloaded = false;
				try {

					// Log the chunk md5. It will help in debugging.
					String md5 = chunkFile.getMd5();
					logger.debug("##batch id >>>>" + restoreId + " MD5 for chunk Fiile $$$$$>>>>>>>>>>>>>>>" + md5);
					// Chunks without a stored md5 take it from their file name, and the value is
					// kept on the chunk.
					if (StringUtils.isEmpty(md5)) {
						logger.debug("Inside Getting md5 from file name");
						md5 = getMd5FromFileName(chunkFile.getFileName());
						logger.debug("##batch id >>>>" + restoreId + " md5 after filter from filename>>>>" + md5);
						chunkFile.setMd5(md5);
					}
					String dedupVal = this.getDedupValue(userName);
					// Uses the restore variant of the md5 lookup, first with the name as given,
					// then ignoring case.
					chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, md5,
							dedupVal, userName, false, false);
					if(chunkDetail == null)
					{
						logger.debug("................chunk detail is empty for userName "+userName+" so search with userName case insesitive...........");
						chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, md5,
								dedupVal, userName, false, true);

					}
					
					if (chunkDetail == null) {
						logger.debug("Chunk detail is null>>>>>>>>");
						// A detail built here also carries the md5 and a lower-cased owner, which
						// the download below reads.
						chunkDetail = new ChunkDetail();
						chunkDetail.setCloudChunkName(chunkFile.getFileName());
						chunkDetail.setCloudStoragePath(chunkFile.getCloudStoragePath());
						chunkDetail.setContainerName(userName.toLowerCase());
						chunkDetail.setMd5(chunkFile.getMd5());
						chunkDetail.setUserName(userName.toLowerCase());
					}
					else
					{
						chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
						// A detail without a container gets the requesting user's lower-cased name
						// only when its product type is set and is not SYNC.
						if(StringUtils.isEmpty(chunkDetail.getContainerName()) && !StringUtils.isEmpty(chunkDetail.getProductType()) && !chunkDetail.getProductType().equals("SYNC"))
						{
							chunkDetail.setContainerName(userName.toLowerCase());
						}
					}
					
					logger.debug("##batch id >>>>" + restoreId + chunkFile.getFileName() + "...md5...."
							+ chunkFile.getMd5() + "....CLOUD CHUNK NAME>>>>>>>>>" + chunkDetail.getCloudChunkName());
					StringBuilder fileNameToDownload = new StringBuilder(chunkDetail.getCloudChunkName());
					int occurance = StringUtils.countMatches(fileNameToDownload.toString(), ".");

					// The detail's product type, when present, picks the key handed to the
					// brute-force path. The key for normal decryption is chosen again after the
					// download.
					String chunkProductType = "backup";
					if(chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getProductType()))
						chunkProductType = chunkDetail.getProductType();
					// Chunks without an extension, and part chunks of a multi-chunk file, are stored with the backup id appended
					if(occurance == 0 || (occurance == 1 && chunkFileList.size() > 1 && fileNameToDownload.toString().startsWith("part")))
					{
						fileNameToDownload.append(".").append(backupId);
						
					}else if(occurance == 1 && chunkFileList.size() > 1 && fileNameToDownload.toString().startsWith("part")) {
                         fileNameToDownload.append("." + backupId);
					}
					saltKey = this.getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), chunkProductType);
					boolean isGDEnabled = isGDEnabled(cloud.getCloudCustomisableDetails());
					String fileToDownload = fileNameToDownload.toString();
					if(isGDEnabled)
					{
						fileToDownload =  chunkDetail.getCloudChunkName();
					}
					// The owner passed to the cloud service is lower-cased here, unlike in
					// restoreFilesFromCloud.
					inputStream = downloadFileFromCloud(cloud, restorePath, fileToDownload, userName,
							cloudName, deviceUUID, element, chunkFile, backupFile, chunkDetail.getContainerName(), chunkDetail.getUserName().toLowerCase(), chunkDetail);
					
					if (inputStream == null && (occurance == 1 && chunkFileList.size() > 1)) {
						logger.debug("##batch id >>>>" + restoreId + " Before writeDatatoStream bruteForceRestoreFromCloud... ");
						decryptedFile = bruteForceRestoreFromCloud(cloud, cloudName, userName, backupFile, nameList,
								saltKey, fileName, folderPath, element, restorePath, device);
						// When the first revision also yields nothing, the chunk gets its header
						// and the notice text, and the file's remaining chunks are skipped.
						if (decryptedFile == null) {
							addHeadersInMultiPart(response, downloadedCountTemp, path, backupFile, chunkFile, "true",
									skipValue, isEncodedEnabled);
							sendEmptyContents(response);
							break;
						}
						// The header is written only after the brute-force result is known, so the
						// notice and real bytes never share one header.
						addHeadersInMultiPart(response, downloadedCountTemp, path, backupFile, chunkFile, "true",
								skipValue, isEncodedEnabled);
						downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path,
								restorePath, backupFile, decryptedFile);
						
						logger.debug("##batch id >>>>" + restoreId + " after writeDatatoStream bruteForceRestoreFromCloud... ");
						continue;
					 }
				} catch (ParacloudBackupException e) {
					// If file not found in original source, looking for file
					// in other locations where it is replicated
					logger.debug("Exception :"+e);
					logger.error("##batch id >>>>" + restoreId + " THE error code is>>>>>$$>>>>>"+ e.getResponseCode());

					// On code 404, the replica search rebuilds the chunk from the backup image. If
					// the search fails, the stream is left null, so the check after the try writes
					// the notice. A non-404 code also falls through to that check.
					if (e.getResponseCode() == 404) {
						nameList.clear();
						try {
							decryptedFile = searchReplicaAndRestore(cloud, cloudName, userName, backupFile, nameList,
									saltKey, fileName, folderPath, element, restorePath, device);
							logger.debug(" Before writeDatatoStream searchReplicaAndRestore... ");
							if (decryptedFile == null) {
								
								addHeadersInMultiPart(response, downloadedCountTemp, path, backupFile, chunkFile,
										"true", skipValue, isEncodedEnabled);
								sendEmptyContents(response);
								break;
							}

							addHeadersInMultiPart(response, downloadedCountTemp, path, backupFile, chunkFile, "true",
									skipValue, isEncodedEnabled);
							downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path,
									restorePath, backupFile, decryptedFile);
							logger.debug("##batch id >>>>" + restoreId + " After writeDatatoStream searchReplicaAndRestore... ");
							continue;
						} catch (Exception ex) {
							logger.trace("" + ex);
							logger.error("##batch id >>>>" + restoreId
									+ " Error in searchReplicaAndRestore - File not found ...." + ex.getMessage());
							try {

								if (inputStream != null) {
									inputStream.close();
								}
							} catch (IOException e1) {
								logger.trace("" + e1);
								logger.error("##batch id >>>>" + restoreId + "Exception While Restoring Files From Cloud :"
										+ e1.getMessage());
							}
							inputStream = null;

						}
					}
				
				} 
				catch (Exception e) {
					// Any other failure closes the stream and stops the whole restore with code
					// 507.
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e1) {
						logger.trace("" + e1);
						logger.error(
								"##batch id >>>>" + restoreId + "Exception While Restoring Files From Cloud :" + e1.getMessage());
					}
					logger.trace("" + e);
					logger.error("##batch id >>>>" + restoreId + " Error trying to write data .....22222%%%%%%%%% " + "file path>>>"
							+ backupFile.getFilePath() + "file name>>>" + backupFile.getFileName() + e.getMessage());
					logger.debug(
							"##batch id >>>>" + restoreId + "ERROR Trying to download from orginal source path ..... " + e);
					throw new ParacloudBackupException("Azure download error", 507);
				}

				// Reached when the download gave nothing or a cloud error was not recovered. The
				// chunk gets its header and the notice text, and the rest of this file is skipped.
				if (inputStream == null) {
					addHeadersInMultiPart(response, downloadedCountTemp, path, backupFile, chunkFile, "true",
							skipValue, isEncodedEnabled);
					try {
						logger.debug("##batch id >>>>" + restoreId + " DEcrypt file is null so send empty contents .....");
						sendEmptyContents(response);
					} catch (IOException e) {
						logger.debug("IOException   " + e);
						logger.error("IOException   " + e.getMessage());
					}
					break;
				}

				// Example of the choice below. User bob reading a chunk in container alice whose
				// detail names alice decrypts as alice with the backup key. A chunk with product
				// type SYNC uses the sync key and the fixed name, unless it sits in another user's
				// container. The special container always ends with the sync key and the fixed
				// name.
				String decryptUserName = userName;
				String productType = "backup";
				if(chunkDetail != null && "ZallaVia".equalsIgnoreCase(chunkDetail.getContainerName()))
				{
					productType = "sync";
					decryptUserName = "d8e87c0927539672f54462c837be0b7f";
				}
				if(chunkDetail != null && StringUtils.isNotEmpty(chunkDetail.getProductType()) && chunkDetail.getProductType().equals("SYNC"))
				{
					productType = "sync";
					decryptUserName = "d8e87c0927539672f54462c837be0b7f";
				}
				
				logger.debug("...productType..."+productType);
				saltKey = this.getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), productType);
				if (saltKey == null) {
					throw new ParacloudBackupException("Azure download error while get decrypt key", 400);
				}
				// In another user's container, the detail's user name decides, or the container
				// name when the detail has none.
				if(chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getContainerName()) && !chunkDetail.getContainerName().equalsIgnoreCase(userName))
				{
					if(!StringUtils.isEmpty(chunkDetail.getUserName()))
					{
						decryptUserName = chunkDetail.getUserName();	
					}else
					{
						decryptUserName = chunkDetail.getContainerName();
					}
				}
				if(chunkDetail != null && "ZallaVia".equalsIgnoreCase(chunkDetail.getContainerName()))
				{
					productType = "sync";
					decryptUserName = "d8e87c0927539672f54462c837be0b7f";
				}
				logger.debug("##batch id >>>>" + restoreId + " close shield input stream decrypt username>>>>>>"+ decryptUserName+ " ..product type:"+productType);
				decryptedFile = this.getDecryptedFile(cloudName, saltKey, deviceUUID, chunkFile.getFileName(),
						inputStream, decryptUserName, restorePath, chunkFile, cloudId,chunkDetail);
				// An undecryptable chunk ends this file without a header for it; the closing
				// header is still written after the loop.
				if (decryptedFile == null) {
					break;
				}

				String isChunk = "true";
				addHeadersInMultiPart(response, downloadedCountTemp, path, backupFile, chunkFile, isChunk, skipValue,
						isEncodedEnabled);
				downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path, restorePath,
						backupFile, decryptedFile);
				nameList.add(chunkFile.getFileName());
				isChunksDownloaded = true;
			}

			// The count rises once per file, and only when the last chunk processed was written.
			if (isChunksDownloaded) {
				downloadedCountTemp++;
			}

			// The closing header uses an empty ChunkFile for the md5 line and marks
			// isAChunkFile:false.
			addHeadersInMultiPart(response, downloadedCountTemp, path, backupFile, new ChunkFile(), "false", skipValue,
					isEncodedEnabled);
		}
		
		// Sort files based on uploaded time for pg files based on uploaded time
		if (!CollectionUtils.isEmpty(pgFileList)) {
			Collections.sort(pgFileList, new Comparator<FileInfo>() {
				@Override
				public int compare(FileInfo c1, FileInfo c2) {

					long t1 = c2.getUploadedTimestamp();
					long t2 = c1.getUploadedTimestamp();
					if (t2 > t1) {
						return 1;
					} else if (t1 > t2) {
						return -1;
					} else {
						return 0;
					}
				}
			});
		}
		// Gateway files: the info comes from the named gateway, or from
		// utilService.getPgFileFromMongo when the gateway gives none. The chunks are then
		// streamed, one header per chunk.
		for (BackUpImage pgBkp : pgBkpList) {
			String backupId = pgBkp.getId().toString();
			logger.debug(
					"##batch id >>>>" + restoreId + backupId + " NEW LOGIC pgBkpList blukrypt gateway .........." + pgBkp.getGatewayName());
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
					.getHttpRequestFactory();
			reqFactory.setConnectTimeout(15000);
			RestTemplate restTemplate = new RestTemplate(reqFactory);

			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			messageConverters.add(new ByteArrayHttpMessageConverter());

			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("backupId", backupId);
			headers.add("cloudName", cloudName);
			HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
			FileInfo fileInfo = null;
			String url = "";
			try {
				url = "https://" + pgBkp.getGatewayName() + "/BluKryptBuilder/get/fileInfo/";
				ResponseEntity<FileInfo> result = restTemplate.exchange(url, HttpMethod.GET, entity, FileInfo.class);
				fileInfo = result.getBody();
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error(
						"##batch id >>>>" + restoreId + " error trying to connect to pgs ..." + e.getMessage());			
				
			}
			if(fileInfo == null)
			{
				logger.debug( " File from mongo new Table........ ");
				fileInfo = utilService.getPgFileFromMongo(cloudId, cloudName, backupId, true);
			}
			logger.debug(url + " fileinfo recieved ....... " + fileInfo);
			if (fileInfo != null) {
				logger.debug("##batch id >>>>" + restoreId + pgBkp.getFileName()
						+ " pgBkp file meta info recieved .... " + fileInfo.getId());
				// The part uses the image's name, which may carry a version suffix set above.
				fileInfo.setFileName(pgBkp.getFileName());
				List<String> chunkFileList = fileInfo.getChunkFiles();
				// Let's sort the chunks
				Collections.sort(chunkFileList, CHUNK_NAME_ORDER);

				// The image's access time overrides the info's when it is set.
				if(pgBkp.getAccessTime() != 0)
					fileInfo.setAccessTime(pgBkp.getAccessTime());

				fileInfo.setUploadedTimestamp(pgBkp.getLastClientModifiedTime());
				logger.debug(
						"##batch id >>>>" + restoreId + "@#@#@#@##### Writing outside to stream ....download count>>" + downloadedCountTemp);

				String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
						+ fileInfo.getDeviceUUID();
				String batchId = fileInfo.getBatchId();
				if (!StringUtils.isEmpty(batchId)) {
					deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
							+ fileInfo.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
				}
				String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";

				boolean isChunksDownloaded = false;

				for (String chunkName : chunkFileList) {
					isChunksDownloaded = false;
					String fileNameValue = chunkName;
					String md5 = getMd5FromFileName(chunkName);
					logger.debug(chunkFilePath + " file from pg.................." + chunkName);
					if (!StringUtils.isEmpty(chunkName) && chunkName.startsWith("part")) {
						int endIndex = chunkName.lastIndexOf('.');
						if (endIndex != -1) {
							chunkName = chunkName.substring(0, endIndex);
						}
					}
					String filePath = chunkFilePath + "/" + chunkName;
					restTemplate = new RestTemplate(reqFactory);
					messageConverters = new ArrayList<HttpMessageConverter<?>>();
					messageConverters.add(new ByteArrayHttpMessageConverter());
					messageConverters.add(new StringHttpMessageConverter());
					messageConverters.add(new ResourceHttpMessageConverter());
					messageConverters.add(new SourceHttpMessageConverter());
					messageConverters.add(new AllEncompassingFormHttpMessageConverter());
					restTemplate.setMessageConverters(messageConverters);

					headers = new HttpHeaders();
					headers.add("filePath", filePath);
					// The request asks for an octet stream and reads the reply as bytes.
					headers.setAccept(Arrays.asList(new MediaType[] { MediaType.APPLICATION_OCTET_STREAM }));
					entity = new HttpEntity<String>("parameters", headers);
					url = "https://" + pgBkp.getGatewayName()+"/BluKryptBuilder/download/frompg/";
					logger.debug("##batch id >>>>" + restoreId + " downloadpgBkpList pg url .............." + url);
					try {
						// The URL has no template variables, so the extra "1" argument leaves it
						// unchanged.
						ResponseEntity<byte[]> resultObj = restTemplate.exchange(url, HttpMethod.GET, entity,
								byte[].class, "1");
						
						byte[] bytes =  resultObj.getBody();
						
						// A 204 reply means the gateway no longer holds the chunk. It is then
						// looked up by md5 and fetched from cloud storage with the backup key.
						if (resultObj.getStatusCode().equals(HttpStatus.NO_CONTENT)) {
							logger.error("##batch id >>>>" + restoreId + " downloadpgBkpList file does not exist in pg..... ");							
							String dedupVal = this.getDedupValue(userName);							
							ChunkDetail chunkDetail = externalStorageBackupFileDao
									.getChunkDetailForMd5(1, md5, dedupVal, userName, false, false);
							if(chunkDetail == null)
							{
								logger.debug(
										"................chunk detail is empty for userName " + userName + " so search with userName case insesitive...........");
								chunkDetail = externalStorageBackupFileDao
										.getChunkDetailForMd5(1, md5, dedupVal, userName, false, true);
							}
								
							if (chunkDetail != null) {
								chunkName = chunkDetail.getCloudChunkName();
								ChunkFile chunkFile = getChunkFileFromDetail(fileNameValue, chunkDetail);

								BackupFile backupFile = getBackupFile(fileInfo);
								BufferedInputStream inputStream = downloadFileFromCloud(cloud, restorePath, chunkName,
										chunkDetail.getContainerName().toLowerCase(), cloudName,
										deviceUUID, element, chunkFile, backupFile, chunkDetail.getContainerName().toLowerCase(), chunkDetail.getUserName().toLowerCase(), chunkDetail);
								String productType = "backup";
								String saltKey = this.getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), productType);
								if (saltKey == null) {
									throw new ParacloudBackupException("Azure download error while get decrypt key", 400);
								}
								User user = utilService.getUserInfoByName(cloudId, chunkDetail.getContainerName());
								File decryptedFile = getDecryptedFile(cloudName, saltKey, backupFile.getDeviceUUID(),
										chunkFile.getFileName(), inputStream, user != null ? user.getUserName() : chunkDetail.getUserName(), restorePath, chunkFile, cloudId,chunkDetail);
								// If that copy cannot be decrypted either, the chunk gets a header
								// and the notice text, and the file's remaining chunks are
								// skipped.
								if (decryptedFile == null) {
									addHeaderFieldsToMultiPartFrFilesInPG(response, downloadedCountTemp, path, fileInfo,
											md5, skipValue, isEncodedEnabled);
									sendEmptyContents(response);
									break;
								}
								addHeaderFieldsToMultiPartFrFilesInPG(response, downloadedCountTemp, path, fileInfo,
										md5, skipValue, isEncodedEnabled);
								downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path,
										restorePath, backupFile, decryptedFile);
								isChunksDownloaded = true;
							}
							// Without a chunk detail, nothing is written for this chunk and the
							// next one is tried.
							continue;
						}
						else {
							// A normal reply: the chunk header with the md5 from its name is
							// written, then the bytes as received.
							InputStream input = new ByteArrayInputStream(bytes);
							addHeaderFieldsToMultiPartFrFilesInPG(response, downloadedCountTemp, path, fileInfo, md5,
									skipValue, isEncodedEnabled);
							writeDataToStream(response, path, fileInfo, chunkName, filePath, input);
							isChunksDownloaded = true;
							continue;
						}
					} catch (Exception e) {
						// A failed request writes the chunk header and the notice text; the break
						// after the handler then ends this file's chunks.
						logger.error("##batch id >>>>" + restoreId + " exception download from pg .." + e.getMessage());
						try {
							addHeaderFieldsToMultiPartFrFilesInPG(response, downloadedCountTemp, path, fileInfo, md5,
									skipValue, isEncodedEnabled);
							sendEmptyContents(response);
						} catch (IOException e1) {
							logger.trace("" + e1);
							logger.error("##batch id >>>> new ex " + restoreId + " ioexception download from pg .." + e.getMessage());
						}
					}
					// Only reached after the handler above, since every other path continues the
					// loop.
					break;
				}

				if (isChunksDownloaded) {
					downloadedCountTemp++;
				}
				// The closing header has an empty md5 line and isAChunkFile:false. Its count
				// already includes this file when its last chunk was written.
				try {
					response.getOutputStream().println();
					response.getOutputStream().println("----PARABLUEOF");
					String partHeader = "Content-Disposition: form-data;";
					response.getOutputStream().println(partHeader);
					String fileNameHeader = getEncodedFileName(isEncodedEnabled, fileInfo.getFilePath());
					byte[] fileNameBytes = fileNameHeader.getBytes("UTF-8");
					response.getOutputStream().write(fileNameBytes);
					response.getOutputStream().println();

					String filePathHeader = getEncodedFilePath(isEncodedEnabled, fileInfo.getFilePath());
					byte[] filePathBytes = filePathHeader.getBytes("UTF-8");
					response.getOutputStream().write(filePathBytes);
					response.getOutputStream().println();
					String clientModifiedTimeHeader = "clientModifiedTime:" + fileInfo.getUploadedTimestamp();
					response.getOutputStream().println(clientModifiedTimeHeader);
					if(fileInfo.getAccessTime() != 0)
					{
						String clientAccessTimeHeader = "accessTime:" + fileInfo.getAccessTime();
						response.getOutputStream().println(clientAccessTimeHeader);
					}
					String chunkMd5 = "md5Checksum:";
					response.getOutputStream().println(chunkMd5);
					response.getOutputStream().println("isAChunkFile:false");

					response.getOutputStream().println("count:" + (downloadedCountTemp));
					response.getOutputStream().println();
				} catch (Exception e) {
					logger.error("##batch id >>>>" + restoreId + " Download Exception NEW......");
					try {
						// A client disconnect is recognised by the simple class name of the cause,
						// or of the exception itself when it has none. It clears the working files
						// under the device path and aborts the restore. Other errors close the
						// response output stream.
						String simpleName = (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
						logger.trace("" + e);
						logger.error("##batch id >>>>" + restoreId + "Error trying to write data .....%%%%%%%%% " + simpleName
								+ "file path>>>" + fileInfo.getFilePath() + "file name>>>" + fileInfo.getFileName()
								+ e.getMessage());
						if ("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
							deleteFilesUnderMergeAndDecrypt(path);
							logger.error(" throw client abort exception .......");
							throw new BlukryptClientAbortException("Client Aborted", 1);
						} else {
							response.getOutputStream().close();
						}
						
					} catch (IOException e1) {
						logger.trace("" + e1);
						logger.error("##batch id >>>>" + restoreId + "Exception While Restoring Files From Cloud :" + e1.getMessage());
					}
				}
			} 
		}
		
			// Files with no known gateway are requested from every gateway, as in
			// restoreFilesFromCloud; a file that no gateway knows gets nothing written here.
			for (BackUpImage pgBkp : pgBkpNoGatewayList) {
				String backupId = pgBkp.getId().toString();
				logger.error(backupId + "pgBkpNoGatewayList blukrypt gateway .........." + pgBkp.getGatewayName());
				HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil
						.getHttpRequestFactory();
				reqFactory.setConnectTimeout(15000);
				RestTemplate restTemplate = new RestTemplate(reqFactory);

				List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
				messageConverters.add(new MappingJackson2HttpMessageConverter());
				messageConverters.add(new ByteArrayHttpMessageConverter());

				restTemplate.setMessageConverters(messageConverters);
				HttpHeaders headers = new HttpHeaders();
				headers.add("backupId", backupId);
				headers.add("cloudName", cloudName);
				headers.add("userName",pgBkp.getUserName());
				HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
				FileInfo fileInfo = null;
				List<PrivacyGateway> pgList = backupFileDao.getAllGateways(cloudId);
				String gateWayName = "";
				for (PrivacyGateway privacyGateway : pgList) {
					if (StringUtils.isEmpty(privacyGateway.getGatewayName())) {
						continue;
					}
					try {
						String url = "https://" + privacyGateway.getGatewayName()
								+ "/BluKryptBuilder/get/user/fileInfo/";
						ResponseEntity<FileInfo> result = restTemplate.exchange(url, HttpMethod.GET, entity,
								FileInfo.class);
						fileInfo = result.getBody();
						gateWayName = privacyGateway.getGatewayName();
						logger.error(privacyGateway.getGatewayName() + " fileinfo recieved ....... " + fileInfo);
					} catch (Exception e) {
						logger.trace("" + e);
						logger.error(" pgBkpNoGatewayList trying to get fileinfo from Pg...... " + e.getMessage());
					}
					if(fileInfo != null)
					{
						break;
					}
				}

				// The first gateway that answered serves every chunk of the file.
				if (fileInfo != null) {
					logger.error("##batch id >>>>" + restoreId + fileInfo.getFileName()
							+ " file meta info recieved .... " + fileInfo.getId());
					List<String> chunkFileList = fileInfo.getChunkFiles();
					// Let's sort the chunks
					Collections.sort(chunkFileList, CHUNK_NAME_ORDER);

					fileInfo.setUploadedTimestamp(pgBkp.getLastClientModifiedTime());
					logger.debug("##batch id >>>>" + restoreId + "@#@#@#@##### Writing outside to stream ....download count>>"
							+ downloadedCountTemp);

					String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
							+ fileInfo.getDeviceUUID();
					String batchId = fileInfo.getBatchId();
					if (!StringUtils.isEmpty(batchId)) {
						deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
								+ fileInfo.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
					}
					String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";

					boolean isChunksDownloaded = false;

					for (String chunkName : chunkFileList) {
						isChunksDownloaded = false;
						String fileNameValue = chunkName;
						logger.debug("##batch id >>>>" + restoreId + chunkFilePath + " file from pg.................." + chunkName);
						String md5 = getMd5FromFileName(chunkName);
						if (!StringUtils.isEmpty(chunkName) && chunkName.startsWith("part")) {
							int endIndex = chunkName.lastIndexOf('.');
							if (endIndex != -1) {
								chunkName = chunkName.substring(0, endIndex);
							}
						}
						String filePath = chunkFilePath + "/" + chunkName;
						restTemplate = new RestTemplate(reqFactory);
						messageConverters = new ArrayList<HttpMessageConverter<?>>();
						messageConverters.add(new MappingJackson2HttpMessageConverter());
						messageConverters.add(new ByteArrayHttpMessageConverter());
						messageConverters.add(new StringHttpMessageConverter());
						messageConverters.add(new ResourceHttpMessageConverter());
						restTemplate.setMessageConverters(messageConverters);

						headers = new HttpHeaders();
						headers.add("filePath", filePath);

						entity = new HttpEntity<String>("parameters", headers);
						String url = "https://" + gateWayName+"/BluKryptBuilder/download/frompg/";
						logger.debug(" downloadpgBkpNoGatewayList pg url .............." + url);
						try {
							ResponseEntity<byte[]> resultObj = restTemplate.exchange(url, HttpMethod.GET, entity,
									byte[].class);
							// Every chunk, whether from the gateway or from the cloud fallback,
							// gets a header from addHeadersInMultiPartForFilesInOthrPG. That
							// header sends the image's whole-file md5 and has no isAChunkFile
							// line.
							if (!resultObj.getStatusCode().equals(HttpStatus.NO_CONTENT)) {
								byte[] bytes = resultObj.getBody(); 
								InputStream input = new ByteArrayInputStream(bytes);
								downloadedCountTemp = addHeadersInMultiPartForFilesInOthrPG(response, downloadedCountTemp,
										path, pgBkp, fileInfo, skipValue, isEncodedEnabled);
								writeDataToStream(response, path, fileInfo, chunkName, filePath, input);
								isChunksDownloaded = true;
								continue;
							} else {
								logger.debug("##batch id >>>>" + restoreId + "file does not exist in pg. try parent file.... ");
								String dedupVal = this.getDedupValue(userName);
								
								ChunkDetail chunkDetail = externalStorageBackupFileDao
										.getChunkDetailForMd5(1, md5, dedupVal, userName, false, false);
								if(chunkDetail == null)
								{
									logger.debug(
											"................chunk detail is empty for userName " + userName + " so search with userName case insesitive...........");
									chunkDetail = externalStorageBackupFileDao
											.getChunkDetailForMd5(1, md5, dedupVal, userName, false, true);
								}
									
								if(chunkDetail != null)
								{
								
									ChunkFile chunkFile = getChunkFileFromDetail(fileNameValue, chunkDetail);
									BackupFile backupFile = getBackupFile(fileInfo);
									chunkName = chunkDetail.getCloudChunkName();
									BufferedInputStream inputStream = downloadFileFromCloud(cloud, restorePath,
											chunkName, chunkDetail.getContainerName().toLowerCase(),
											cloudName, deviceUUID, element, chunkFile, backupFile, chunkDetail.getContainerName().toLowerCase(), chunkDetail.getUserName().toLowerCase(), chunkDetail);
									String productType = "backup";
									String saltKey = this.getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), productType);
									if (saltKey == null) {
										throw new ParacloudBackupException("Azure download error while get decrypt key", 400);
									}
									User user = utilService.getUserInfoByName(cloudId, chunkDetail.getContainerName());
									File decryptedFile = getDecryptedFile(cloudName, saltKey,
											backupFile.getDeviceUUID(), chunkFile.getFileName(), inputStream,
											user != null ? user.getUserName() : chunkDetail.getUserName(), restorePath, chunkFile, cloudId,chunkDetail);
									if (decryptedFile == null) {
										addHeadersInMultiPartForFilesInOthrPG(response, downloadedCountTemp, path, pgBkp,
												fileInfo, skipValue, isEncodedEnabled);
										sendEmptyContents(response);
										break;
									}
									downloadedCountTemp = addHeadersInMultiPartForFilesInOthrPG(response,
										downloadedCountTemp, path, pgBkp, fileInfo, skipValue, isEncodedEnabled);
									downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path,
										restorePath, backupFile, decryptedFile);
									isChunksDownloaded = true;
								}
								continue;
							}
						} catch (Exception e) {
							logger.trace("" + e);
							logger.error(
									"##batch id >>>>" + restoreId + "Exception While Restoring Files From Cloud :" + e.getMessage());
							// A failing chunk is logged and the next chunk is tried; the restore
							// goes on.
							continue;
						}
					}
					if (isChunksDownloaded) {
						downloadedCountTemp++;
					}
					// Closing header for the file, in the same format as the chunk headers.
					downloadedCountTemp = addHeadersInMultiPartForFilesInOthrPG(response, downloadedCountTemp, path,
							pgBkp, fileInfo, skipValue, isEncodedEnabled);
				}
			}

		  return downloadedCountTemp;
	}

	/**
	 * Requires the canonical target to lie strictly below the canonical base: /data/up/dev/batch
	 * passes, while /data/up itself and /data/up2 fail. Paths that cannot be resolved give false.
	 */
	private static boolean isWithinDirectory(String baseDir, String target) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String child = new File(target).getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return child.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	/**
	 * Writes one header part for a cloud record or one of its chunks. It contains the boundary,
	 * the form-data line, the encoded name and path, the client modified time and the access time
	 * when set. Then come the chunk's md5, the record's compression flag, isAChunkFile, the skip
	 * value and the count, and an empty line ends the headers.
	 */
	private void addHeadersInMultiPart(HttpServletResponse response, long downloadedCountTemp,
								String path, BackupFile backupFile, ChunkFile chunkFile, String isChunk, 
								int skipValue, Boolean isEncodedEnabled) {
		try {
			
			response.getOutputStream().println();
			response.getOutputStream().println("----PARABLUEOF");
			String partHeader = "Content-Disposition: form-data;";
			response.getOutputStream().println(partHeader);
			
			String fileNameHeader = getEncodedFileName(isEncodedEnabled, backupFile.getFileName());
			byte[] fileNameBytes = fileNameHeader.getBytes("UTF-8");
			response.getOutputStream().write(fileNameBytes);
			response.getOutputStream().println();
			
			String filePathHeader = getEncodedFilePath(isEncodedEnabled, backupFile.getFilePath());
			byte[] filePathBytes = filePathHeader.getBytes("UTF-8");
			response.getOutputStream().write(filePathBytes);
			response.getOutputStream().println();
			
			String clientModifiedTimeHeader = "clientModifiedTime:" + backupFile.getUploadedTimestamp();
			response.getOutputStream().println(clientModifiedTimeHeader);
			// The access time is a boxed value here, so only null leaves the line out; 0 is sent.
			if (backupFile.getAccessTime()!=null) {
				String clientAccessTimeHeader = "accessTime:" + backupFile.getAccessTime();
				response.getOutputStream().println(clientAccessTimeHeader);
			}
			String md5 = "md5Checksum:" + chunkFile.getMd5();
			response.getOutputStream().println(md5);
			logger.debug(" File md5 .......... " + md5 + ".....client...." + clientModifiedTimeHeader);
			response.getOutputStream().println("isCompressed:" + String.valueOf(backupFile.isCompressed()));
			response.getOutputStream().println("isAChunkFile:" + isChunk);
			response.getOutputStream().println("skipValue:" + skipValue);
			response.getOutputStream().println("count:" + downloadedCountTemp);
			response.getOutputStream().println();
		} catch (Exception e) {
			// A client disconnect is recognised by the simple class name of the cause, or of the
			// exception itself when it has none. Temporary files under path are then removed and
			// BlukryptClientAbortException is thrown so the caller stops sending parts. Any other
			// failure only closes the output stream.
			String simpleName = (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
			logger.trace("" + e);
			logger.error("Error trying to write data .....%%%%%%%%% " 
								+ simpleName + "file path>>>"+ backupFile.getFilePath()
								+ "file name>>>"+ backupFile.getFileName()+ e.getMessage());
			try {
				// A disconnect clears the working files under path and aborts. Other errors only
				// close the stream, and the caller goes on writing.
				if ("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
					deleteFilesUnderMergeAndDecrypt(path);
					logger.error(" throw client abort exception .......");
					throw new BlukryptClientAbortException("Client Aborted", 1);
				}
				response.getOutputStream().close();
			} catch (IOException e1) {
				logger.trace("" + e1);
				logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());
			}
		}
	}

	
	/**
	 * Extracts an md5 from a chunk file name. With no dot it takes the whole name, with one dot
	 * the text before it, and with more dots the text between the first and last dot. The text
	 * from the last underscore is then cut. Example: abc.def gives abc, and part1.abc_2.xyz gives
	 * abc.
	 */
	private static String getMd5FromFileName(String fileName) {
		int occurance = StringUtils.countMatches(fileName, ".");
		String md5 = "";
		logger.debug("File name inside getmd5$$$$>>:"+fileName);
		if (occurance == 0) {
			md5 = fileName;
		} else if (occurance == 1) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance > 1) {
			md5 = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
		}
		
		// drop the trailing "_..." suffix, keeping the part before the last underscore
		if(StringUtils.isNotEmpty(md5) && md5.contains("_")) {
			md5 = md5.substring(0, md5.lastIndexOf("_"));
		}
		return md5;
	}


	
	/**
	 * Header part for one chunk of a gateway file. It is like addHeadersInMultiPart but uses the
	 * given chunk md5 and the FileInfo's name, path, times and compression flag, and isAChunkFile
	 * is always true.
	 */
	private void addHeaderFieldsToMultiPartFrFilesInPG(HttpServletResponse response,
									long downloadedCountTemp, String path,
									FileInfo fileInfo, String md5, int skipValue, Boolean isEncodedEnabled) {
		try {
			response.getOutputStream().println();
			response.getOutputStream().println("----PARABLUEOF");
			String partHeader = "Content-Disposition: form-data;";
			response.getOutputStream().println(partHeader);
			
			String fileNameHeader = getEncodedFileName(isEncodedEnabled, fileInfo.getFileName());
			byte[] fileNameBytes = fileNameHeader.getBytes("UTF-8");
			response.getOutputStream().write(fileNameBytes);
			response.getOutputStream().println();
			
			String filePathHeader = getEncodedFilePath(isEncodedEnabled, fileInfo.getFilePath());
			byte[] filePathBytes = filePathHeader.getBytes("UTF-8");
			response.getOutputStream().write(filePathBytes);
			response.getOutputStream().println();
			
			String clientModifiedTimeHeader = "clientModifiedTime:" + fileInfo.getUploadedTimestamp();
			response.getOutputStream().println(clientModifiedTimeHeader);
			// Access time is a primitive here, so 0 leaves the line out.
			if (fileInfo.getAccessTime()!=0) {
				String clientAccessTimeHeader = "accessTime:" + fileInfo.getAccessTime();
				response.getOutputStream().println(clientAccessTimeHeader);
			}
			String chunkMd5 = "md5Checksum:" + md5;
			response.getOutputStream().println(chunkMd5);
			response.getOutputStream().println("isCompressed:" + String.valueOf(fileInfo.isCompressed()));
			logger.debug("cccc... File md5 .......... " + chunkMd5);
			// always marked as a chunk file here
			response.getOutputStream().println("isAChunkFile:true");
			response.getOutputStream().println("skipValue:" + skipValue);
			response.getOutputStream().println("count:" + downloadedCountTemp);
			// End of the header part
			response.getOutputStream().println();
			logger.debug("...completed response...");
		} catch (Exception e) {
			String simpleName = (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
			logger.trace("" + e);
			logger.error("Error trying to write data .....%%%%%%%%% " + simpleName + "file path>>>"
					+ fileInfo.getFilePath() + "file name>>>" + fileInfo.getFileName() + e.getMessage());
			try {
				if ("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
					deleteFilesUnderMergeAndDecrypt(path);
					logger.error(" throw client abort exception .......");
					throw new BlukryptClientAbortException("Client Aborted", 1);
				}
				response.getOutputStream().close();
			} catch (IOException e1) {
				logger.trace("" + e1);
				logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());
			}
		}
		logger.debug("...outisde 11...");
	}
	
	/**
	 * Header part for a gateway file found through the gateway search. It sends the image's
	 * whole-file md5 and compression flag and writes count before skipValue. It has no
	 * isAChunkFile line and returns the count unchanged.
	 */
	private long addHeadersInMultiPartForFilesInOthrPG(HttpServletResponse response,
						long downloadedCountTemp, String path,
						BackUpImage pgBkp, FileInfo fileInfo, int skipValue, Boolean isEncodedEnabled) {
		try {
			
			response.getOutputStream().println();
			response.getOutputStream().println("----PARABLUEOF");
			String partHeader = "Content-Disposition: form-data;";
			response.getOutputStream().println(partHeader);
			
			String fileNameHeader = getEncodedFileName(isEncodedEnabled, fileInfo.getFileName());
			byte[] fileNameBytes = fileNameHeader.getBytes("UTF-8");
			response.getOutputStream().write(fileNameBytes);
			response.getOutputStream().println();
			
			String filePathHeader = getEncodedFilePath(isEncodedEnabled, fileInfo.getFilePath());
			byte[] filePathBytes = filePathHeader.getBytes("UTF-8");
			response.getOutputStream().write(filePathBytes);
			response.getOutputStream().println();
			
			String clientModifiedTimeHeader = "clientModifiedTime:" + fileInfo.getUploadedTimestamp();
			response.getOutputStream().println(clientModifiedTimeHeader);
			if (fileInfo.getAccessTime()!=0) {
				String clientAccessTimeHeader = "accessTime:" + fileInfo.getAccessTime();
				response.getOutputStream().println(clientAccessTimeHeader);
			}
			String md5 = "md5Checksum:" + pgBkp.getMd5Checksum();
			response.getOutputStream().println(md5);
			logger.debug(" File md5 .......... " + md5);
			response.getOutputStream().println("isCompressed:" + String.valueOf(pgBkp.isCompressed()));
			response.getOutputStream().println("count:" + downloadedCountTemp);
			response.getOutputStream().println("skipValue:" + skipValue);
			// End of the header part
			response.getOutputStream().println();
		} catch (Exception e) {
			String simpleName = (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
			logger.trace("" + e);
			logger.error("Error trying to write data .....%%%%%%%%% " + simpleName + "file path>>>"
					+ fileInfo.getFilePath() + "file name>>>" + fileInfo.getFileName() + e.getMessage());
			try {
				if ("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
					deleteFilesUnderMergeAndDecrypt(path);
					logger.error(" throw client abort exception .......");
					throw new BlukryptClientAbortException("Client Aborted", 1);
				}
				response.getOutputStream().close();
			} catch (IOException e1) {
				logger.trace("" + e1);
				logger.error("Exception While Restoring Files From Cloud :" + e1.getMessage());
			}
		}
		return downloadedCountTemp;
	}
	
	/**
	 * Builds a record from an image that has no chunks of its own, with one chunk whose name and
	 * file id are <md5>.<image id>. Under the naming rule of the restore loop, that name has one
	 * dot in a one-chunk file, so it is used as is.
	 */
	private  void createBackupFile(List<BackupFile> list, BackUpImage backUpImage) {
		BackupFile backupFile = new BackupFile();
		BeanUtils.copyProperties(backUpImage, backupFile);
		backupFile.setBackupId(backUpImage.getId());
		backupFile.setFilePath(backUpImage.getDevicePath());
		backupFile.setUploadedTimestamp(backUpImage.getLastClientModifiedTime());
		backupFile.setMd5(backUpImage.getMd5Checksum());
		List<ChunkFile> pgChunkFiles = new ArrayList<ChunkFile>();
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setFileName(
								backUpImage.getMd5Checksum() 
								+ "." + backUpImage.getId().toString());
		chunkFile.setFileId(
								backUpImage.getMd5Checksum() 
								+ "." + backUpImage.getId().toString());
		chunkFile.setMd5(backUpImage.getMd5Checksum());
		pgChunkFiles.add(chunkFile);
		backupFile.setChunkFiles(pgChunkFiles);
		list.add(backupFile);
	}
	
	// retries decryption with the salt key of the backup the chunk originally belongs to
	private File retryWithParentSaltKey(int cloudId, String cloudName, String deviceUUID, 
										String restorePath, ChunkFile chunkFile, ChunkDetail chunkDetail, 
										String decryptUserName, BufferedInputStream inputStream, File targetFile) {
		// Retries decryption with a key from the backup the chunk was first stored under. That
		// backup's id is the text after the last dot of the cloud chunk name. The image's chunk
		// with the same md5 gives the upload timestamp for the key. Returns null when there is no
		// chunk detail.
		File decryptedFile = targetFile;
			String saltKey = "";
		if(chunkDetail==null) {
				return null;
		}
			logger.debug("decrypted file is null so get salt key for parent file id>>>>>" 
								+ chunkDetail.getCloudChunkName());
			int occurance = StringUtils.countMatches(chunkDetail.getCloudChunkName(), ".");
			// For a name such as abc.<id> the id is <id>; with more dots, the text after the last
			// dot is taken as well.
			String backupIdOfchunkFile = getBackupIdFromFileName(chunkDetail.getCloudChunkName(), occurance);

			logger.debug("Backup id of chunk file is>>>>>>" + backupIdOfchunkFile);
			if (!StringUtils.isEmpty(backupIdOfchunkFile)) {	
				logger.debug("inside getting bkp image Backup id of chunk file is>>>>>>" 
									+ backupIdOfchunkFile);
				// The id must parse as an ObjectId; a name whose last part is not one makes the
				// constructor throw.
				BackUpImage bkpImage = 
						backUpImageDao.getBackupFileForIDOnly(cloudId, new ObjectId(backupIdOfchunkFile));
				
				if(bkpImage!=null) {
					if(!CollectionUtils.isEmpty(bkpImage.getChunkFiles())) {
						logger.debug("Backup image is not null>>>>>>" 
											+ bkpImage.getChunkFiles().size());
						for (com.zallavia.pcbd.domain.ChunkFile imageChunkFile : bkpImage.getChunkFiles()) {
							
							// Image chunks without an md5 take it from their file name before the
							// comparison.
							if(imageChunkFile.getMd5()==null) {
									imageChunkFile.setMd5(getMd5FromFileName(imageChunkFile.getFileName()));
							}
							if(imageChunkFile.getMd5().equals(chunkDetail.getMd5())) {
									logger.debug("BEFORE ####Salt key for retry to get decrypt file "
													+ "with parent file salt key############:");
									// The first chunk whose md5 matches decides the key. If none
									// matches, no key is found from the image, and the attempt
									// below still runs.
									saltKey = getEncryptOrDecryptKey(cloudId, 
														imageChunkFile.getUploadedTimeStamp(), "backup");
									
									logger.debug("Salt key for retry to get decrypt file"
														+ " with parent file salt key############:");
									break;
							}
						}
					// One more pass of three name attempts through
					// getDecryptedFileWithoutParentKey, which returns null instead of coming back
					// into this method.
					decryptedFile = getDecryptedFileWithoutParentKey(cloudName, saltKey, deviceUUID, 
														chunkFile.getFileName(), inputStream, decryptUserName, restorePath);
					} else {
						// For an image without chunks, every backup key is tried in turn, but only
						// when the chunk's upload timestamp is 0; the first successful decryption
						// wins.
						List<EncryptionKey> encryptionKeysList = new ArrayList<EncryptionKey>();
						if(chunkFile.getUploadedTimeStamp() == 0) {
							encryptionKeysList = encryptionKeyDao.getAllEncryptionKeys(cloudId, "backup");
						}
						for (EncryptionKey key : encryptionKeysList) {
							logger.debug("inside else part salt key is>>>>>>" 
											+ backupIdOfchunkFile);
							decryptedFile =  getDecryptedFileWithoutParentKey(cloudName, key.getSaltKey(), deviceUUID, 
													chunkFile.getFileName(), inputStream, decryptUserName, restorePath);
							if(decryptedFile!=null) {
								break;
							}
							logger.debug("inside getting bkp image is null for id>>>>>>" 
												+ backupIdOfchunkFile);
						}
					}
				} else {
				// Without an image, decryption is tried once more, with no key found from an
				// image.
				decryptedFile = getDecryptedFileWithoutParentKey(cloudName, saltKey, deviceUUID, chunkFile.getFileName(), 
													inputStream, decryptUserName, restorePath);
				logger.debug("inside getting saltKey is null for id>>>>>>" 
									+ saltKey);
				}
			}
		return decryptedFile;
	}
	
	/**
	 * Streams gateway bytes into the response. A client abort raised by the writer is passed on;
	 * any other failure is logged, and the caller continues with the next chunk. A null stream
	 * writes nothing.
	 */
	private void writeDataToStream(HttpServletResponse response, 
									String path, FileInfo fileInfo, 
									String chunkName, String filePath, InputStream input) {
		if (input != null) {
			logger.debug(" writeDataToStream file from pg.size................." + filePath);
			try {
				writeDataToStreamForPg(response,  path, fileInfo, input, chunkName);
			} catch (BlukryptClientAbortException e) {
				throw e;
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Writting Data to Stream :" + e.getMessage());
			}
		} else {
			logger.error(" file does not exists........" + filePath);
		}
	}
	
	
	/**
	 * Writes a header part for an image that no gateway knows, with its device path, times and
	 * md5. It raises the count by one and sends the notice text in place of the bytes. There is no
	 * empty line after count, and a disconnect clears no working files, since no path is given.
	 */
	private long createEmptyFileContents(HttpServletResponse response,
			BackUpImage backUpImage, long downloadedCount, long totalCount, Boolean isEncodedEnabled) {
		long downloadedCountTemp = downloadedCount;
		try {
			logger.error("FILESNOTINPG....................." + downloadedCountTemp);
			response.getOutputStream().println();
			response.getOutputStream().println("----PARABLUEOF");
			String partHeader = "Content-Disposition: form-data;";
			response.getOutputStream().println(partHeader);
			
			String fileNameHeader = getEncodedFileName(isEncodedEnabled, backUpImage.getFileName());
			byte[] fileNameBytes = fileNameHeader.getBytes("UTF-8");
			response.getOutputStream().write(fileNameBytes);
			response.getOutputStream().println();
			
			String filePathHeader = getEncodedFilePath(isEncodedEnabled, backUpImage.getDevicePath());
			byte[] filePathBytes = filePathHeader.getBytes("UTF-8");
			response.getOutputStream().write(filePathBytes);
			response.getOutputStream().println();
			
			String clientModifiedTimeHeader = "clientModifiedTime:" + backUpImage.getLastClientModifiedTime();
			response.getOutputStream().println(clientModifiedTimeHeader);
			if (backUpImage.getAccessTime()!=0) {
				String clientAccessTimeHeader = "accessTime:" + backUpImage.getAccessTime();
				response.getOutputStream().println(clientAccessTimeHeader);
			}
			
			String md5 = "md5Checksum:" + backUpImage.getMd5Checksum();
			response.getOutputStream().println(md5);
			logger.debug(" File md5 .......... " + md5);
			downloadedCountTemp++;
			response.getOutputStream().println("count:" + downloadedCountTemp);
			sendEmptyContents(response);
		} catch (Exception e) {
			String simpleName = (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
			logger.trace(""+e);
			logger.error("Error trying to write data .....%%%%%%%%% "+simpleName+"file path>>>"+backUpImage.getDevicePath()+"file name>>>"+backUpImage.getFileName()+e.getMessage());
			try {
				
				if("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
					logger.error(" throw client abort exception .......");
					throw new BlukryptClientAbortException("Client Aborted",1);
				}
				response.getOutputStream().close();
			} catch (IOException e1) {
				logger.trace(""+e1);
				logger.error("Exception While Creating Empty Contents :"+e1.getMessage());
			}
		}
		return downloadedCountTemp;
	}
	
	/**
	 * Sends a decrypted chunk and returns the count unchanged. If sending throws, the decrypted
	 * file is deleted. A disconnect also clears the working files under path before
	 * BlukryptClientAbortException is thrown.
	 */
	private long writeDataToStream(HttpServletResponse response,
						long totalCount, long downloadedCount, String path, String restorePath
						,BackupFile backupFile, File decryptedFile) {
		long downloadedCountTemp = downloadedCount;
		try {
			logger.debug("!!!!NO MERGE..................");
			downloadedCountTemp = writeDataToStream(decryptedFile,  backupFile, response, totalCount, downloadedCountTemp, restorePath);
	     } catch(Exception e) {
	    	String simpleName = (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
				logger.trace(""+e);
				logger.error("Error trying to write data ..... " + simpleName + e.getMessage());
				 try {
					 if(decryptedFile.exists()) {
					 decryptedFile.delete();
					 }
					if("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
						deleteFilesUnderMergeAndDecrypt(path);
						logger.error(" throw client abort exception .......");
						throw new BlukryptClientAbortException("Client Aborted",1);
					}
					response.getOutputStream().close();
					
				} catch (IOException e1) {
					logger.trace(""+e1);
					logger.error("Exception While Writting Data to Stream :"+e1.getMessage());
				}
	     }
			return downloadedCountTemp;
	}
	
	/**
	 * Runs the gateway byte copy. On a disconnect, the working files under path are cleared and
	 * the abort is thrown; other errors close the output stream.
	 */
	private void writeDataToStreamForPg(HttpServletResponse response,												
												String path,
												
												FileInfo fileInfo,												
												InputStream fif,
												String fileName) {
		try {
			logger.debug("!!!!NO MERGE..................");
			writeDataToStreamForPg(fileInfo , response, fif, fileName);
	     } catch(Exception e) {
	    	String simpleName = (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName();
				logger.trace(""+e);
				logger.error("Error trying to write data ..... " + simpleName + e.getMessage());
				 try {
					
					if("ClientAbortException".equals(simpleName) || "SocketException".equals(simpleName)) {
						deleteFilesUnderMergeAndDecrypt(path);
						logger.error(" throw client abort exception .......");
						throw new BlukryptClientAbortException("Client Aborted",1);
					}
					response.getOutputStream().close();
					
				} catch (IOException e1) {
					logger.trace(""+e1);
					logger.error("Exception While Writting Data To Stream For PG :"+e1.getMessage());
				}
	     }
					
	}	
	
	/**
	 * Builds the chunk used for a cloud fallback: storage path and md5 come from the detail, and
	 * the name is as the gateway listed it. No upload timestamp is copied, so the key lookup uses
	 * whatever value a new ChunkFile holds.
	 */
	private ChunkFile getChunkFileFromDetail(String fileNameValue, ChunkDetail chunkDetail) {
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
		chunkFile.setMd5(chunkDetail.getMd5());
		chunkFile.setFileName(fileNameValue);
		return chunkFile;
	}
	
	/**
	 * A minimal record for a gateway file, with name, path and id. The id must be a valid ObjectId
	 * string, or the constructor throws.
	 */
	private BackupFile getBackupFile(FileInfo fileInfo) {
		BackupFile backupFile = new BackupFile();
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setId(fileInfo.getId());
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		return backupFile;
	}
	
	/**
	 * Returns the salt of the key the DAO picks for this timestamp and product type, or an empty
	 * string when there is none.
	 */
	public String getEncryptOrDecryptKey(int cloudId, long timeStamp, String productType) {
		EncryptionKey encryptionKey = encryptionKeyDao.getKeyForDecrypt(cloudId, timeStamp, productType);
		String encryptionKeyVal = "";
		if (encryptionKey != null) {
			encryptionKeyVal = encryptionKey.getSaltKey();
			logger.debug("Recieved salt key  for file ..... ");
		}
		return encryptionKeyVal;
	}

	/**
	 * Decrypts one downloaded chunk into decrypted/<fileName> under restorePath. The stream is
	 * first saved to a copy on disk, because each decryption attempt consumes a stream; every
	 * retry reopens the copy. Attempts run in order: the user name as given, lower case, upper
	 * case, then retryWithParentSaltKey. The copy is removed at the end, and the result of the
	 * last attempt is returned.
	 */
	private File getDecryptedFile(String cloudName, String saltKey, String deviceUUID, String fileName,
			BufferedInputStream inputStream, String userName, String restorePath, ChunkFile chunkFile, int cloudId,
			ChunkDetail chunkDetail) {
		BufferedInputStream inputStreamTemp = inputStream;
		// The folders are made even when the stream is null; null is then returned with nothing
		// written.
		File decryptedDir = createDecryptedDirs(restorePath);
		if (inputStreamTemp == null)
			return null;
		// A copy error is only logged; the open below then fails, and the attempts run without a
		// stream.
		String copyPath = decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName + "-copy";
		try {
			org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStreamTemp, new File(copyPath));
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Decrypted File :" + e.getMessage());
		}
		File decryptedFile = new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
		logger.debug("Before trying with userName normal copy file case>>>>>>" + userName + "inputstreamlength>>>>");
		File copyFile = new File(decryptedDir + "/" + fileName + "-copy");
		try {
			inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
		} catch (FileNotFoundException e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Decrypted File :" + e.getMessage());
		}
		decryptedFile = fileEncryptionService.decrypt(saltKey, userName, inputStreamTemp, decryptedFile);
		logger.debug("END OF trying with userName normal case>>>>>>");
		// Each retry creates a new target File and reopens the copy from its start.
		if (decryptedFile == null) {
			String userLowerCase = null;
			try {
				userLowerCase = userName.toLowerCase();
				logger.error("Decryptfile is null so try with user lowercase...." + userLowerCase);
				decryptedFile = new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
				inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Getting Decrypted File :" + e.getMessage());
			}
			decryptedFile = fileEncryptionService.decrypt(saltKey, userLowerCase, inputStreamTemp, decryptedFile);
			logger.error("END Of try with user lowercase..");
			if (decryptedFile == null) {
				String userUpperCase = null;
				try {
					userUpperCase = userName.toUpperCase();
					logger.error("Decryptfile is null so try with user uppercase.." + userUpperCase);
					decryptedFile = new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
					inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
				} catch (Exception e) {
					logger.trace("" + e);
					logger.error("Exception While Getting Decrypted File :" + e.getMessage());
				}
				decryptedFile = fileEncryptionService.decrypt(saltKey, userUpperCase, inputStreamTemp, decryptedFile);
				logger.error("END Of try with user uppercase...\t");
			}
			if (decryptedFile == null) {
				logger.debug("DEcrypted file is null>>>>> so create new file.....");
				decryptedFile = new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
				try {
					inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
				} catch (FileNotFoundException e) {
					logger.trace("" + e);
					logger.error("Exception While Getting Decrypted File :" + e.getMessage());
				}
				// Last attempt, with a key from the backup the chunk first belonged to; the passed
				// user name is used as given.
				decryptedFile = retryWithParentSaltKey(cloudId, cloudName, deviceUUID, restorePath, chunkFile,
						chunkDetail, userName, inputStreamTemp, decryptedFile);
			}
		}

		// The copy is removed whatever the outcome. The decrypted file is left for the writer,
		// which deletes it after sending.
		if (copyFile.exists()) {
			copyFile.delete();
		}
		return decryptedFile;
	}

	/**
	 * Makes decrypted and merge under restorePath. mkdir creates only the last level, so
	 * restorePath must already exist; the restore methods create it before any chunk is fetched.
	 * restorePath must also end with a separator, since the folder names are appended directly.
	 */
	private File createDecryptedDirs(String restorePath) {
		File decryptedDir = new File(restorePath + "decrypted");
		if (!decryptedDir.exists())
			decryptedDir.mkdir();
		File mergeDir = new File(restorePath + "merge");
		if (!mergeDir.exists())
			mergeDir.mkdir();
		return decryptedDir;
	}
	
	/**
	 * Same copy-and-retry flow as getDecryptedFile, with the three user name attempts but no
	 * parent key step. A copy left by an earlier call is deleted first. Returns null when all
	 * three attempts fail.
	 */
	private File getDecryptedFileWithoutParentKey(String cloudName, String saltKey, String deviceUUID, String fileName,
			BufferedInputStream inputStream, String userName, String restorePath) {
		BufferedInputStream inputStreamTemp = inputStream;
		File decryptedDir = createDecryptedDirs(restorePath);
		if (inputStreamTemp == null)
			return null;
		String copyPath = decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName + "-copy";
		try {
			if (new File(copyPath).exists()) {
				new File(copyPath).delete();
			}
			org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStreamTemp, new File(copyPath));
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Decrypted File :" + e.getMessage());
		}
		File decryptedFile = new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
		logger.debug("Before trying with userName normal copy file case>>>>>>" + userName + "decrpted path>>"
				+ decryptedFile.getAbsolutePath());
		File copyFile = new File(decryptedDir + "/" + fileName + "-copy");
		try {
			inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
		} catch (FileNotFoundException e) {
			logger.debug("FileNotFoundException  :" + e);
			logger.trace("" + e);
			logger.error("Exception While Getting Decrypted File :" + e.getMessage());
		}
		decryptedFile = fileEncryptionService.decrypt(saltKey, userName, inputStreamTemp, decryptedFile);
		logger.debug("END OF trying with userName normal case>>>>>>");
		if (decryptedFile == null) {
			String userLowerCase = userName.toLowerCase();
			logger.error("Decryptfile is null so try with user lowercase...." + userLowerCase);
			decryptedFile = new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
			try {
				inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
			} catch (FileNotFoundException e) {
				logger.trace("" + e);
				logger.error("Exception While Getting Decrypted File :" + e.getMessage());
			}
			decryptedFile = fileEncryptionService.decrypt(saltKey, userLowerCase, inputStreamTemp, decryptedFile);
			logger.error("END Of try with user lowercase..");
			if (decryptedFile == null) {
				String userUpperCase = userName.toUpperCase();
				logger.error("Decryptfile is null so try with user uppercase.." + userUpperCase);
				decryptedFile = new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
				try {
					inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
				} catch (FileNotFoundException e) {
					logger.trace("" + e);
					logger.error("Exception While Getting Decrypted File :" + e.getMessage());
				}
				decryptedFile = fileEncryptionService.decrypt(saltKey, userUpperCase, inputStreamTemp, decryptedFile);
				logger.error("END Of try with user uppercase...\t");
			}
			if (copyFile.exists()) {
				copyFile.delete();
			}
			if (decryptedFile == null) {
				logger.debug("DEcrypted file is null>>>>> so create new file.....");
				return null;
			}
		}
		if (copyFile.exists()) {
			copyFile.delete();
		}
		logger.debug("DEcrypted file PATH>>>" + decryptedFile.getAbsolutePath());
		return decryptedFile;
	}

	
	/**
	 * Copies the file to the response in 4096-byte blocks, flushing after each block, then closes
	 * and deletes it. Any error is logged and swallowed, so the file may stay on disk. The count
	 * is returned unchanged.
	 */
	private long writeDataToStream(File file, BackupFile backupFile, HttpServletResponse response, long totalCount,
			long downloadedCount, String path) throws IOException {
		try {
			logger.debug(downloadedCount + "Sending file " + file.getName());

			FileInputStream fis = new FileInputStream(file);
			InputStream fif = new BufferedInputStream(fis);
			logger.debug("Backup File is compressed>> " + backupFile.isCompressed());
			byte[] b = new byte[4096];
			int bytesRead;
			while ((bytesRead = fif.read(b)) != -1) {
				response.getOutputStream().write(b, 0, bytesRead);
				response.getOutputStream().flush();
			}

			fif.close();
			logger.debug("Finished file " + file.getName());

			// deleting the file as soon as its buffer written to
			// outPutStream.
			file.delete();
			logger.debug("deleting  file  under path ....." + file.getPath());

		} catch (Exception e) {
			logger.debug("Exception   " + e);
			logger.error("Exception   " + e.getMessage());
		}

		return downloadedCount;
	}

	/**
	 * Copies a gateway stream to the response in 4096-byte blocks, flushing after each block;
	 * compressed data is not unzipped here. Errors go to the wrapping writer.
	 */
	private void writeDataToStreamForPg(FileInfo fileInfo, HttpServletResponse response,
			InputStream fif, String fileName) throws IOException {
		logger.debug("Sending file " + fileName);
		logger.debug("Backup File is compressed>> " + fileInfo.isCompressed());
		byte[] b = new byte[4096];
		int bytesRead;
		while ((bytesRead = fif.read(b)) != -1) {
			response.getOutputStream().write(b, 0, bytesRead);
			response.getOutputStream().flush();
		}

		fif.close();
		logger.debug("Finished file " + fileName);
	}

	/**
	 * Deletes the files, but not the subfolders, in merge and decrypted directly under path. The
	 * folder names are appended without a separator, so path must end with one; the callers pass
	 * the device folder, not the batch folder.
	 */
	private void deleteFilesUnderMergeAndDecrypt(String path) {
		String mergePath = path + "merge";
		String decryptedPath = path + "decrypted";
		File mergeFolder = new File(mergePath);
		File decryptedFolder = new File(decryptedPath);
		if (mergeFolder.exists()) {
			ResourceFileHelper.deleteAllChildFilesExcludingDirectories(mergeFolder);
		}
		if (decryptedFolder.exists()) {
			ResourceFileHelper.deleteAllChildFilesExcludingDirectories(decryptedFolder);
		}
	}

	/**
	 * Rebuilds a file from the first revision with the same path and name in the external storage
	 * table. Each of that revision's chunks is fetched as <chunk name>.<first revision id>,
	 * decrypted with the backup key for its upload timestamp and recorded in nameList. Returns the
	 * decrypted file of the last chunk, or null when there are no revisions or a chunk was not
	 * found.
	 */
	private File bruteForceRestoreFromCloud(Cloud cloud,String cloudName, String userName,
			BackupFile backupFile, List<String> nameList, String saltKey, String fileName,
			String folderPath, PciAuthorizationTokenElement element, String restorePath, Device device) {
		String saltKeyTemp = saltKey;
		int cloudId = cloud.getCloudId();
		File decryptedFile = null;
		logger.debug("FORCE RESTORE STARTS");
		BufferedInputStream inputStream = null;
		String folderPathTemp = backupFile.getFilePath();
		String fileNameTemp = backupFile.getFileName();
		List<com.zallavia.pcbd.domain.BackupFile> backupFiles = externalStorageBackupFileDao
				.getBackupFilesForGivenPathAndFileName(cloudId, cloudName, userName, folderPathTemp, fileNameTemp);
		if (CollectionUtils.isEmpty(backupFiles)) {
			logger.error(" backup files list is empty .......");
			return null;
		}
		// Find the first revision's backup id and its chunk files.
		String firstRevisionBackupId = new String();
		Map<String, List<com.zallavia.pcbd.domain.ChunkFile>> firstRevisionChunks = getFirstRevisionFromExternalStorageTable(
				cloudName, userName, folderPathTemp, fileNameTemp, backupFiles, firstRevisionBackupId);
		if (firstRevisionChunks != null) {
			// The first key of the one-entry map is the id of the earliest revision.
			firstRevisionBackupId = firstRevisionChunks.keySet().toArray()[0].toString();
		}
		List<com.zallavia.pcbd.domain.ChunkFile> backupChunkFileList = firstRevisionChunks.get(firstRevisionBackupId);
		
		ChunkFile pgChunkFile = new ChunkFile();
		logger.debug("FirstVersion backup Iddd>>" + firstRevisionBackupId);
		for (com.zallavia.pcbd.domain.ChunkFile chunkFile : backupChunkFileList) {
			try {
					BeanUtils.copyProperties(chunkFile, pgChunkFile);
					ChunkDetail chunkDetail= new ChunkDetail();
					BeanUtils.copyProperties(chunkFile, chunkDetail);
					// Example: chunk part1.abc of revision R is fetched as part1.abc.R.
					String fileNameToDownload = chunkFile.getFileName() + "." + firstRevisionBackupId;
					logger.debug(" BEFORE DOWNLOADING Chunks file for BruteForce >>>>>> " + fileNameToDownload);
					logger.debug("File Download from BLOB...........");					
					inputStream = downloadFileFromCloud(cloud, restorePath, fileNameToDownload,
							userName.toLowerCase(),cloudName, backupFile.getDeviceUUID(), element, pgChunkFile, backupFile,userName.toLowerCase(),
							userName.toLowerCase(), chunkDetail);
			} catch (ParacloudBackupException e) {
				logger.trace("" + e);
				logger.error("THE error code is>>>>>>>>>>" + e.getResponseCode());
				// On 404, the replica search is run for its effect on nameList and the disk, and
				// null is returned either way.
				if (e.getResponseCode() == 404) {
					nameList.clear();
					try {
						searchReplicaAndRestore(cloud, cloudName, userName, backupFile, nameList, saltKeyTemp,
								fileNameTemp, folderPathTemp, element, restorePath, device);
					} catch (ParacloudBackupException backupException) {
						logger.debug("Exception : " + backupException);
						logger.debug(
								"ERROR Trying to download from orginal source path ..... " + backupException.getMessage());
					}
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (IOException e1) {
						logger.trace("" + e1);
						logger.error("Exception While Brute Force Restore From Cloud :" + e1.getMessage());
					}
					return null;
				}
				throw new ParacloudBackupException("Azure download error", 507);
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Brute Force Restore From Cloud :" + e.getMessage());
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e1) {
					logger.trace("" + e1);
					logger.error("Exception While Brute Force Restore From Cloud :" + e1.getMessage());
				}
				logger.debug("ERROR Trying to download from orginal source path ..... " + e.getMessage());
				throw new ParacloudBackupException("Azure download error", 507);
			}
			// first version chunk files are downloaded from cloud and
			// decrypted.
			saltKeyTemp = getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), "backup");
			if (saltKeyTemp == null)
				throw new ParacloudBackupException("Azure download error while get decrypt key", 400);
			// No chunk detail is passed, so the parent key step inside getDecryptedFile gives null
			// if the three name attempts fail.
			decryptedFile = getDecryptedFile(cloudName, saltKeyTemp, backupFile.getDeviceUUID(),
					chunkFile.getFileName(), inputStream, userName, restorePath, pgChunkFile, cloudId, null);
			// remember the restored chunk file name
			nameList.add(chunkFile.getFileName());
		}
		return decryptedFile;
	}
	
	/**
	 * Picks the revision whose first chunk has the earliest upload timestamp and returns a
	 * one-entry map from its id to its chunk list. Revisions whose first chunks share a timestamp
	 * overwrite each other, and the later one in the list wins. Example: first-chunk times of 300
	 * for A and 100 for B give {B: B's chunks}.
	 */
	private Map<String, List<com.zallavia.pcbd.domain.ChunkFile>> getFirstRevisionFromExternalStorageTable(String cloudName,
			String userName, String folderPath, String fileName, List<com.zallavia.pcbd.domain.BackupFile> backupFiles, String firstversionBackupId) {
		Map<String, List<com.zallavia.pcbd.domain.ChunkFile>> firstRevisionsChunks = new HashMap<>();
		logger.debug("BACKUP FILE LIST SIZE" + backupFiles.size());
		Map<String, List<com.zallavia.pcbd.domain.ChunkFile>> fileRevisionsList = new HashMap<>();
		Map<Long, String> chunkListWithTimstamp = new HashMap<>();
		// backupFiles may hold several revisions, each with its own backup id.
		if (!CollectionUtils.isEmpty(backupFiles)) {
			for (com.zallavia.pcbd.domain.BackupFile backupFile : backupFiles) {
				if (backupFile == null) {
					continue;
				}
				logger.debug("TimeStamp>>>>>>>"+backupFile.getChunkFiles().get(0).getUploadedTimeStamp());
				chunkListWithTimstamp.put(backupFile.getChunkFiles().get(0).getUploadedTimeStamp(), backupFile.getId().toString());
				fileRevisionsList.put(backupFile.getId().toString(), backupFile.getChunkFiles());
			}
			
			Map<Long, String> chunkListWithTimstampInOrder = sortByComparator(chunkListWithTimstamp);
			Object myKey = chunkListWithTimstampInOrder.keySet().toArray()[0];
			logger.debug("TimeStamp AFTER SORTING>>>>>>>"+ myKey.toString());
			String firstversionBackupIdTemp = chunkListWithTimstampInOrder.get(myKey);
			logger.debug("BackupId AFTER SORTING>>>>>>>"+ firstversionBackupIdTemp);
			List<com.zallavia.pcbd.domain.ChunkFile> backupChunkFileList = fileRevisionsList.get(firstversionBackupIdTemp);
			firstRevisionsChunks.put(firstversionBackupIdTemp, backupChunkFileList);
		}
		return firstRevisionsChunks;

	}
	
	/**
	 * Returns a LinkedHashMap of the entries in ascending key order. Iteration follows that order,
	 * which the caller relies on when it takes the first key.
	 */
	private static Map<Long, String> sortByComparator(Map<Long, String> unsortMap) {
		 
        // Convert Map to List
        List<Map.Entry<Long, String>> list = 
                new LinkedList<Map.Entry<Long, String>>(unsortMap.entrySet());
 
         //Sort list with comparator, to compare the Map keys
        Collections.sort(list, new Comparator<Map.Entry<Long, String>>() {
            @Override
            public int compare(Map.Entry<Long, String> o1,
                                               Map.Entry<Long, String> o2) {
                 return (o1.getKey()).compareTo(o2.getKey());
            }
        });
 
         //Convert sorted list back to a Map
        Map<Long, String> sortedMap = new LinkedHashMap<Long, String>();
        for (Iterator<Map.Entry<Long, String>> it = list.iterator(); it.hasNext();) {
            Map.Entry<Long, String> entry = it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

	/**
	 * Looks up the backup image for the record's backup id, loads the matching external storage
	 * record and restores its chunks. A chunk name without a dot gets .<backup id> appended. A
	 * one-dot name in a multi-chunk record hands the whole job to bruteForceRestoreFromCloud.
	 * Returns the decrypted file of the last chunk, or null when no image is found; a missing
	 * record or a failed download throws code 507.
	 */
	private File searchReplicaAndRestore(Cloud cloud,String cloudName, String userName, BackupFile backupFile, List<String> nameList,
			String saltKey, String fileName, String folderPath, PciAuthorizationTokenElement element, String restorePath, Device device) {
		String saltKeyTemp = saltKey;
		BackupFile backupFileTemp = backupFile;
		int cloudId = cloud.getCloudId();
		logger.debug("GET THE PARENT FILE AND RESTORE");
		File decryptedFile = null;
		BackUpImage bkpImage = backUpImageDao.getBackupFileForID(cloudId, backupFileTemp.getBackupId(), userName, device);
		if (bkpImage != null){
			logger.debug("GET THE PARENT FILE AND RESTORE BACKUP IMAGE NOT NULL>>"+ bkpImage.getId());
			backupFileTemp = getBackupFileFromDB(cloudName, userName, bkpImage.getId().toString());
			if (backupFileTemp == null)
				throw new ParacloudBackupException("Azure download error", 507);
			BufferedInputStream inputStream = null;
			for (ChunkFile chunkFile : backupFileTemp.getChunkFiles()) {
				try {
					ChunkDetail chunkDetail= new ChunkDetail();
					BeanUtils.copyProperties(chunkFile, chunkDetail);
					StringBuilder fileNameToDownload = new StringBuilder(chunkFile.getFileName());
					int occurance = StringUtils.countMatches(fileNameToDownload.toString(), ".");
					if (occurance == 0)
						fileNameToDownload.append(".").append(backupFileTemp.getBackupId().toString());
					else if (occurance == 1 && backupFileTemp.getChunkFiles().size() > 1) {
						decryptedFile = bruteForceRestoreFromCloud(cloud, cloudName, userName, backupFileTemp,
								nameList, saltKeyTemp, fileName, folderPath, element, restorePath, device);
						return decryptedFile;
					}
					logger.debug(" BEFORE DOWNLOADING Chunks file for REPLICA >>>>>> " + fileNameToDownload);
					logger.debug("File Download from BLOB...........");

					
					inputStream = downloadFileFromCloud(cloud, restorePath, fileNameToDownload.toString(), userName.toLowerCase(),
							cloudName, backupFileTemp.getDeviceUUID(), element, chunkFile, backupFileTemp,userName.toLowerCase(),
							userName.toLowerCase(), chunkDetail);
				} catch (Exception e) {
					logger.trace("" + e);
					logger.error("Exception While Searching for Replica and Restore :" + e.getMessage());
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (IOException e1) {
						logger.trace("" + e1);
						logger.error("Exception While Searching for Replica and Restore :" + e1.getMessage());
					}
					logger.error("ERROR Trying to download from orginal source path ..... " + e.getMessage());
					throw new ParacloudBackupException("Azure download error", 507);
				}
				try {
					// Key or decryption failures are logged, and the next chunk is tried; nameList
					// only gets the names of chunks that got this far.
					saltKeyTemp = getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), "backup");
					if (saltKeyTemp == null)
						throw new ParacloudBackupException("Azure download error while get decrypt key", 400);
					decryptedFile = getDecryptedFile(cloudName, saltKeyTemp, backupFileTemp.getDeviceUUID(),chunkFile.getFileName(),
							inputStream, userName, restorePath, chunkFile, cloudId, null);
					nameList.add(chunkFile.getFileName());
				} catch (Exception e) {
					logger.trace("" + e);
					logger.error("Exception While Searching for Replica and Restore :" + e.getMessage());
				}
			}
		}
		return decryptedFile;
	}
	
	
	
	/**
	 * Converts the external storage record with this id, looked up on cloud id 1, to the local
	 * BackupFile type, copying each chunk to a local ChunkFile.
	 */
	private BackupFile getBackupFileFromDB(String cloudName, String userName, String backupId) {
		com.zallavia.pcbd.domain.BackupFile file = externalStorageBackupFileDao.getBackupFile(1, cloudName, userName, backupId);
		BackupFile backupFile = new BackupFile();
		List<ChunkFile> chunkList = new ArrayList<ChunkFile>();

		for(com.zallavia.pcbd.domain.ChunkFile chunkFile : file.getChunkFiles()){
			ChunkFile newChunkFile = new ChunkFile();
			BeanUtils.copyProperties(chunkFile, newChunkFile);
			chunkList.add(newChunkFile);
		}
		
		BeanUtils.copyProperties(file, backupFile);
		backupFile.setBackupId(file.getId());
		// Whatever chunk list the bean copy left on the record is emptied and refilled with the
		// converted chunks.
		backupFile.getChunkFiles().clear();
		backupFile.getChunkFiles().addAll(chunkList);
		return backupFile;
	}


	/**
	 * Copies the chunk so the cloud service works on its own ChunkFile, and passes a fresh status
	 * element with the false flag. Returns the service's stream, which may be null.
	 */
	private BufferedInputStream downloadFileFromCloud(final Cloud cloud,
			final String restorePathDir, final String fileNameToDownload, final String userName,
			final String cloudName, final String deviceUUID, 
			final PciAuthorizationTokenElement pciAuthorizationTokenElement, 
			final ChunkFile chunkFile, final BackupFile backupFile, final String containerName,
			final String folderName, ChunkDetail chunkDetail) {
		logger.debug(" downloading files using cloudsupport service  >>>>>> " + fileNameToDownload+"...in container..."+containerName);
		ChunkFile pgChunkFile = new ChunkFile();
		BeanUtils.copyProperties(chunkFile, pgChunkFile);
		FileStatusElement fileStatusElement = new FileStatusElement();
		return cloudSupportService
				.downloadFile(cloud, restorePathDir, fileNameToDownload, userName, deviceUUID, containerName, pgChunkFile,false,backupFile,fileStatusElement,folderName,chunkDetail);
	}
	
	/**
	 * Converts an image with chunks to a record: the path comes from the device path and the
	 * upload time from the client modified time. The access time is copied only when it is not 0,
	 * and the chunks are copied to the local type. An image without chunks, or a null image, gives
	 * null.
	 */
	private BackupFile convertBkpImageToBackupFile(BackUpImage backUpImage) {
	       BackupFile backupFile = new BackupFile();
	       if(backUpImage!=null && !CollectionUtils.isEmpty(backUpImage.getChunkFiles())){
	       BeanUtils.copyProperties(backUpImage, backupFile);
	       backupFile.setBackupId(backUpImage.getId());
	       backupFile.setFilePath(backUpImage.getDevicePath());
	       
	       if(backUpImage.getAccessTime() != 0) {
	    	   backupFile.setAccessTime(backUpImage.getAccessTime());
	       }
	       
	       List<com.zallavia.pcbd.domain.ChunkFile> list = backUpImage.getChunkFiles();
	       List<ChunkFile> pgChunkFiles = new ArrayList<ChunkFile>();
	       for(com.zallavia.pcbd.domain.ChunkFile chunkFile : list) {
	              ChunkFile pgChunk = new ChunkFile();
	              BeanUtils.copyProperties(chunkFile, pgChunk);
	              pgChunkFiles.add(pgChunk);
	       }
	       backupFile.setUploadedTimestamp(backUpImage.getLastClientModifiedTime());
	       backupFile.setChunkFiles(pgChunkFiles);
	       return backupFile;
	       }
	       return null;
	}
	
	

	/**
	 * Writes a fixed notice text, encoded in the platform's default charset, in place of file
	 * bytes, then flushes.
	 */
	private void sendEmptyContents(HttpServletResponse response) throws IOException {
		response.getOutputStream().write("file is not in pg".getBytes());
		response.getOutputStream().flush();
	}

	/**
	 * Returns the text after the last dot when the name has one or more dots, else an empty
	 * string. Example: part1.abc.R gives R.
	 */
	private static String getBackupIdFromFileName(final String fileName, final int occurance) {
		final String backupId;
		if (occurance == 1) {
			backupId = fileName.substring(fileName.lastIndexOf('.') + 1);
		} else if (occurance > 1) {
			backupId = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
		} else
			backupId = "";
		return backupId;
	}

	//this api for portal download
	@Override
	public DownloadTO downloadBackupFileForPortal(final DownloadFileTO downloadFileTO, final Cloud cloud, 
			String cloudName,final HttpServletResponse response, String browserType) {
		// Portal download of one file. The backup record is found by id on the device that owns
		// it. A record with chunks is sent from the cloud by downloadFromCloudForPortal; a record
		// without chunks is streamed chunk by chunk from its gateway, with download headers. The
		// returned DownloadTO only carries the size, and an unknown id returns it with size 0.
		FileInfo fileInfo=null;
		BackupFile backupFile = null;
		String userName = downloadFileTO.getUserName();
		DownloadTO downloadTO = new DownloadTO("");
		boolean isSync = false;
		int cloudId = cloud.getCloudId();

		// The device that owns the backup id is used in the record lookup, and the DTO's device
		// UUID is replaced when one is found.
		String deviceUUID = backupFileDao.getDeviceUUIDForId(cloudId,cloudName,userName, downloadFileTO.getBackupID());
		logger.debug(" @@@@@ device uuid .... " + deviceUUID);
		if (deviceUUID != null) {
			downloadFileTO.setDeviceUUID(deviceUUID);
		}

		final Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
	
		if (!StringUtils.isEmpty(downloadFileTO.getBackupID())) {
			backupFile = backupFileDao.getBackupFilesForId(cloudId,cloudName,userName, device,
							downloadFileTO.getBackupID());
		}
		
		// an unknown backup id: size 0, which the caller answers with 449
		if (backupFile == null) {
			return downloadTO;
		}
		// Reached only for a record without chunks, which its gateway holds.
		if ((backupFile == null || CollectionUtils.isEmpty(backupFile.getChunkFiles()) )) {
			logger.debug("..download fromPG...");
			fileInfo=fileDao.getFileFromPG(userName, cloudName, downloadFileTO.getBackupID(), isSync);
			
			String backupId = backupFile.getId().toString();
			logger.debug(backupId+" NEW LOGIC pgBkpList blukrypt gateway .........." + backupFile.getGatewayName());
			final HttpComponentsClientHttpRequestFactory requestFactory = HttpClientUtil.getHttpRequestFactory();
			requestFactory.setConnectTimeout(15000);
			  RestTemplate restTemplate = new RestTemplate(requestFactory);
		        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		        messageConverters.add(new MappingJackson2HttpMessageConverter());
		        messageConverters.add(new ByteArrayHttpMessageConverter());
		        restTemplate.setMessageConverters(messageConverters);
		        HttpHeaders headers = new HttpHeaders();
		        headers.add("backupId", backupId);
		        headers.add("cloudName", cloudName);
		        HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		        String url="";
		        try{
		        url="https://" + backupFile.getGatewayName()+"/BluKryptBuilder/get/fileInfo/";
		        	 ResponseEntity<FileInfo> result = restTemplate.exchange(url, HttpMethod.GET, entity, FileInfo.class);             
		             fileInfo=result.getBody();
		             
		        }catch(Exception e){
		        	logger.trace(""+e);
		        	logger.error("##batch id >>>> error trying to connect to pgs ..."+e.getMessage());
		        }
		        	// When the gateway gives no info, the fallback info only sets the size below,
		        	// and no bytes are streamed.
		        	if (fileInfo == null) {
						logger.debug(" File from mongo new Table........ ");
						fileInfo = utilService.getPgFileFromMongo(cloudId, cloudName,
								backupId, true);
					}else{
						logger.debug(url +" fileinfo recieved ....... "+fileInfo);
			             logger.debug("##batch id >>>>"+backupFile.getFileName()+" pgBkp file meta info recieved .... "+fileInfo.getId());
			             fileInfo.setFileName(backupFile.getFileName());
			             List<String> chunkFileList = fileInfo.getChunkFiles();
			             // Chunks are streamed in this sorted order, the part order of their names,
			             // so "part2" comes before "part10".
			             Collections.sort(chunkFileList, CHUNK_NAME_ORDER);
						
						String deviceTempPath = PCHelperConstant
								.getPropertyFileValueDefaultUploadPath(cloudName)
								+ (fileInfo.getDeviceUUID());
						 
						 String batchId = fileInfo.getBatchId();
						 if(!StringUtils.isEmpty(batchId))
						 deviceTempPath = PCHelperConstant
									.getPropertyFileValueDefaultUploadPath(cloudName)
									+ (fileInfo.getDeviceUUID()) +GeneralHelperConstant.CLOUD_PATH_SEPARATOR+ batchId;
						 
							final String chunkFilePath = deviceTempPath
									+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR +
									"chunk";
							
		             String fileInfoFileName = fileInfo.getFileName();
					Long filesize = fileInfo.getSize();
					// Download headers are set before any byte is written, because a servlet
					// response cannot change headers once committed.
					response.addHeader("Pragma", "public");
					response.addHeader("Expires", String.valueOf(200));
					response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0"); // HTTP 1.1
	

					String encodedFilename =fileInfoFileName;
					try {
						// The name is URL-encoded with spaces as %20, so my file.txt becomes
						// my%20file.txt. The first browser match gets the extended filename* form
						// and the second the encoded name; any other browser gets the raw name in
						// quotes.
						encodedFilename = URLEncoder.encode(
								fileInfoFileName, "UTF-8").replace("+",
								"%20");
						if (browserType.contains("Firefox")) {
							response.setHeader("Content-Disposition",
									"attachment; filename*=UTF-8''"	+ encodedFilename);
						} else if (browserType.contains("Chrome")) {
							response.setHeader("Content-Disposition","attachment; filename="
									+ encodedFilename);
						} else {
							response.setHeader("Content-Disposition","attachment; filename=\""													+ fileInfoFileName + "\"");
						}
						response.addHeader("Content-Transfer-Encoding", "binary");
						// Content-Length comes from the gateway's size for the whole file.
						response.addHeader("Content-Length", String.valueOf(filesize));
						response.addHeader("filename", fileInfoFileName);
						response.addHeader("Content-Transfer-Encodingsdasda", "binary");
						response.setContentType("application/octet-stream");
				             
					
						// Chunks are fetched in sorted order and written to the response one after
						// another, each unzipped when the info marks the file compressed.
						for(String chunkName : chunkFileList){
						         logger.debug(chunkFilePath+" file from pg.................."+chunkName);
					    // "part" chunk names lose their extension before the path is built
					    if (!StringUtils.isEmpty(chunkName) && chunkName.startsWith("part")) {
					        final int endIndex = chunkName.lastIndexOf('.');
					        if (endIndex != -1)
					        	chunkName = chunkName.substring(0, endIndex);
					    }
					   String filePath = chunkFilePath+ "/" + chunkName;
					    restTemplate = new RestTemplate(requestFactory);
					     messageConverters = new ArrayList<HttpMessageConverter<?>>();
					    messageConverters.add(new ByteArrayHttpMessageConverter());
					           messageConverters.add(new StringHttpMessageConverter());
					           messageConverters.add(new ResourceHttpMessageConverter());
					           messageConverters.add(new SourceHttpMessageConverter());
					           messageConverters.add(new AllEncompassingFormHttpMessageConverter());
					           restTemplate.setMessageConverters(messageConverters);
					           headers = new HttpHeaders();
					            headers.add("filePath", filePath);
					            headers.setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM));
					            entity = new HttpEntity<String>("parameters", headers);
					            url="https://" + backupFile.getGatewayName()+"/BluKryptBuilder/download/frompg/";
					            logger.debug("##batch id >>>> downloadpgBkpList pg url .............."+url);
					           ResponseEntity<byte[]> resultObj = restTemplate.exchange(url, HttpMethod.GET, entity, byte[].class, "1");             
					             byte[] bytes = resultObj.getBody();
					            // Each chunk's bytes are sent as soon as they arrive; nothing is
					            // kept on disk.
					            writeDataToStreamFromPg(response,bytes, fileInfo);
						} 	        
				} catch (Exception e) {
					logger.trace(""+e);
					logger.error(""+e.getMessage());
					
				}
		       
		        	}
		
		}
		// For gateway files the size comes from the info, and the method returns without touching
		// the cloud.
		if (fileInfo != null) {
			downloadTO.setSize(fileInfo.getSize());
			return downloadTO;
		}
		
		// sizeInBytes is used when it is set and not 0; otherwise the record's size is used.
		if (backupFile.getSizeInBytes() != null && backupFile.getSizeInBytes() != 0) {
			downloadTO.setSize(backupFile.getSizeInBytes());
		} else {
			downloadTO.setSize(backupFile.getSize());
		}
		downloadFromCloudForPortal(backupFile, downloadFileTO, response, cloud,browserType);
		return downloadTO;
	}	

	/**
	 * Writes one chunk's bytes to the response, through a GZIP reader when the info marks the file
	 * compressed, then flushes. Errors are only logged.
	 */
	private void writeDataToStreamFromPg(final HttpServletResponse response,final byte[] bytearr,final FileInfo fileInfo) {
		try { 
            logger.debug("Sending file " + fileInfo.getFileName());
           InputStream fif = new ByteArrayInputStream(bytearr);
           logger.debug("$$$$$ isCompressed>>>>"+fileInfo.isCompressed());
           if(fileInfo.isCompressed())
        	   fif=new GZIPInputStream(fif);
           		
           int bytesRead; 
           final byte b[] =new byte[4096];
           while ((bytesRead = fif.read(b)) != -1) {
        	   response.getOutputStream().write(b, 0, bytesRead);
           }
           fif.close();
           response.getOutputStream().flush();
           logger.debug("Finished file " + fileInfo.getFileName());
	}catch (Exception e) {
		logger.trace(""+e);
		logger.error(" error trying to send ...."+e.getMessage());
	}
	}
	
	
	/**
	 * Sends a record with chunks to the portal: download headers first, then syncDownloadService
	 * writes the chunks. For a sync download, the deduplicated original replaces the record. When
	 * that download reports the file missing, the sync record with the same md5 on the device is
	 * tried.
	 */
	private void downloadFromCloudForPortal(BackupFile backupFileTemp,
			DownloadFileTO downloadFileTO, HttpServletResponse response,
			Cloud cloud, String browserType) {
		
		String saltKey = null;
		BackupFile backupFile = backupFileTemp;
		String cloudName = downloadFileTO.getCloudName();
		String userName = downloadFileTO.getUserName();
		String deviceUUID = downloadFileTO.getDeviceUUID();
		String fileName = backupFile.getFileName();
		boolean isSync=downloadFileTO.isSync();
		// For a sync download with a dedup id, the sync record of the original, looked up on cloud
		// id 1, replaces the record; fileName still holds the requested record's name.
		if (!StringUtils.isEmpty(backupFile.getDedupBackupId()) && isSync ) {

			backupFile = utilService.getSyncFile(
					1, cloudName,
					userName, backupFile.getDedupBackupId());
		}
		List<String> nameList = new ArrayList<String>();
		logger.debug(" BEFORE DOWNLOADING File  >>>>>> " + fileName+"bowser type "+browserType);
		
		
		 String encodedFilename = fileName;
			try {
				response.addHeader("Pragma", "public");
				response.addHeader("Expires",
						String.valueOf(200));
				response.addHeader("Cache-Control",
						"must-revalidate, post-check=0, pre-check=0"); // HTTP 1.1
				encodedFilename = URLEncoder.encode(fileName,
						"UTF-8").replace("+","%20");
				// The two browser matches get the extended filename* form with the encoded name;
				// any other browser gets the raw name in quotes.
				if (browserType.contains("Firefox") || browserType.contains("Chrome"))
					response.setHeader(
							"Content-Disposition",
							"attachment; filename*=UTF-8''" +
							encodedFilename);
				else
					response.setHeader(
							"Content-Disposition",
									"attachment; filename=\""
									+ fileName + "\"");
				response.addHeader(
						"Content-Transfer-Encoding", 
						"binary");
				// Content-Length is the record's size for sync files. Otherwise it is sizeInBytes
				// when set and not 0, else (size + 1) * 1024; for example, a size of 3 gives 4096.
				if(isSync){
					response.addHeader(
							"Content-Length",
							String.valueOf(backupFile.getSize()));
				}else if (backupFile.getSizeInBytes() != null
						&& backupFile.getSizeInBytes() != 0) {
				response.addHeader(
					"Content-Length",
					String.valueOf(backupFile.getSizeInBytes()));
				} else {
					response.addHeader(
					"Content-Length",
					String.valueOf((backupFile.getSize() + 1) * 1024));
				}
		
				response.addHeader("filename", fileName);
				response.addHeader(
						"Content-Transfer-Encodingsdasda", 
						"binary");
				response.setContentType("application/octet-stream");
				boolean fileExists=true;
				
					// fileExists goes in as true, and the call's return value replaces it; saltKey
					// is still null when passed.
					fileExists = syncDownloadService.downloadFileFromCloudForPortal(
						cloud, cloudName, userName, backupFile, nameList, saltKey, response, fileExists, isSync);
        		        		  
				// When a sync download reports the file missing, the sync record with the same md5
				// on the DTO's device is sent instead, if there is one.
				if(!fileExists && downloadFileTO.isSync()){
					nameList = new ArrayList<String>();
					logger.debug(" portal .. try parent file for md5..........");
					BackupFile backupFileObj = syncFileDao.getSyncFileForMd5(1, cloudName, userName, deviceUUID, backupFile.getMd5());
					if(backupFileObj!=null){
						logger.debug(" portal .. parent file for md5 exists ..........");
						syncDownloadService.downloadFileFromCloudForPortal(
								cloud, cloudName, userName, backupFileObj, nameList, saltKey, response, fileExists, isSync);
					}
				
				}
				
				} catch (final UnsupportedEncodingException e) {
					logger.trace(""+e);
					logger.error(""+e.getMessage());}
	
			logger.debug(" After DOWNLOADING File  >>>>>> " + backupFile.getFileName());
	}

	/**
	 * Exposes the full decryption routine, with the user name retries and the parent key step, to
	 * other services.
	 */
	@Override
	public File getDecryptedFileForPortal(final String cloudName,
			final String saltKey, final String deviceUUID,
			final String fileName, final BufferedInputStream inputStream,
			final String userName, final String decryptPath,
			final ChunkFile chunkFile, final int cloudId, final ChunkDetail chunkDetail) {
		return getDecryptedFile(cloudName, saltKey, deviceUUID, fileName,
				inputStream, userName, decryptPath, chunkFile, cloudId,chunkDetail);
	}

	/**
	 * True when any non-null license detail has this name, ignoring case. Null entries are skipped
	 * here rather than removed.
	 */
	private boolean isGDEnabled(final List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (null != license
					&& "Google Drive Enabled"
							.equalsIgnoreCase(license.getName())) {
				isGDEnabled = true;
				break;
			}
		}
		return isGDEnabled;
	}

	/**
	 * Returns fileName:<name>, with the name base64-encoded from UTF-8 when isEncodedEnabled is
	 * set. Example: abc gives fileName:YWJj.
	 */
	private String getEncodedFileName(final boolean isEncodedEnabled,
			final String fileName) {
		String fileNameInHeader = "fileName:" + fileName;
		try {
			if (!isEncodedEnabled)
				return fileNameInHeader;

			fileNameInHeader = "fileName:"
					+ encodeUTFBase64(fileName);
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error(""+e);
		}
		return fileNameInHeader;
	}

	/**
	 * Same as getEncodedFileName, for the filePath: header line.
	 */
	private String getEncodedFilePath(final boolean isEncodedEnabled,
			final String filePath) {
		String filePathInHeader = "filePath:" + filePath;
		try {
			if (!isEncodedEnabled)
				return filePathInHeader;

			filePathInHeader = "filePath:"
					+ encodeUTFBase64(filePath);
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error(""+e);
		}
		return filePathInHeader;
	}

	/**
	 * Returns the base64 of the UTF-8 bytes, or the input as is when an
	 * UnsupportedEncodingException is raised.
	 */
	protected String encodeUTFBase64(final String input) {
		try {
			return Base64.encodeBase64String(input.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
			return input;
		}
	}
	



	/**
	 * Portal download of a folder. The device is taken from the backup id, and the folder is
	 * restored to disk and zipped. The zip's path is returned in the filePath response header, and
	 * the DownloadTO gets the restored size.
	 */
	@Override
	public DownloadTO downloadBackupFolderForPortal(
			final DownloadFileTO downloadFileTO, final Cloud cloud,
			final HttpServletResponse response, final String browserType) {
		String userName = downloadFileTO.getUserName();
		int cloudId = cloud.getCloudId();
		
		// The DTO keeps its own device UUID when none is found for the backup id.
		String deviceUUID = backupFileDao.getDeviceUUIDForId(cloudId,cloud.getCloudName(),userName, downloadFileTO.getBackupID());
		if (!StringUtils.isEmpty(deviceUUID)) {
			downloadFileTO.setDeviceUUID(deviceUUID);
		}
		final Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
		DownloadTO downloadTO = new DownloadTO("");
		return downloadZipFileFromCloudForPortal(downloadFileTO, response,
				cloud, browserType, downloadTO,device);
	}
	
	/**
	 * Returns the given DownloadTO. Errors from the zip download are logged and thrown on to the
	 * caller.
	 */
	DownloadTO downloadZipFileFromCloudForPortal(
			DownloadFileTO downloadFileTO, HttpServletResponse response,
			Cloud cloud, String browserType, DownloadTO downloadTO,Device device) {
		try {
			// Errors are logged both here and by the callee before being rethrown.
			downloadZipFileFromCloudForPortal(cloud,response, downloadFileTO, downloadTO,device);
		} catch (Exception e) {
			logger.error("Exception" + e.getMessage());
			throw e;
		}
		return downloadTO;
	}

    /**
     * Restores the selected backup folder from the cloud into a staging folder, zips it and puts the
     * path of the zip into the "filePath" response header.
     *
     * @param response response that receives the zip path
     * @param downloadFileTO DTO used for to get device details and file name.
     */
    private void downloadZipFileFromCloudForPortal(Cloud cloud, HttpServletResponse response, DownloadFileTO downloadFileTO, DownloadTO downloadTO, Device device) {
        String deviceUUID = downloadFileTO.getDeviceUUID();
        int cloudId = cloud.getCloudId();
        String cloudName = cloud.getCloudName();
        String userName = downloadFileTO.getUserName();
        // path is the device's upload folder; each folder download gets its own subfolder, named
        // after the current time in milliseconds.
        String path = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID
                + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
        File tempdownloadDir = new File(path);
        if (!tempdownloadDir.exists()) {
            tempdownloadDir.mkdirs();
        }
        long currentMills = System.currentTimeMillis();
        String restorePath =
                path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + currentMills + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
        File restoreFolderPath = new File(restorePath);
        if (!restoreFolderPath.exists()) {
            restoreFolderPath.mkdirs();
        }
        String devicePath = downloadFileTO.getFileName();
        logger.debug(devicePath + "Restore folder path is create :" + restoreFolderPath);
        try {
            long folderSize = 0;
            List<BackUpImage> backupImageList = new ArrayList<>();
            // The selected folder's own image must exist; otherwise the download fails with code
            // 507.
            BackUpImage backupImage = externalStorageBackupFileDao.getBackupFileById(cloudId, device, downloadFileTO.getBackupID());
            if (backupImage != null) {
                backupImageList.add(backupImage);
            } else {
                throw new ParacloudBackupException(FILE_NOT_FOUND, 507);
            }
            logger.debug("....backupImage..." + backupImage.getId());
            List<BackUpImage> backupImages = new ArrayList<>();
            // Children are searched below the folder's full path, which is its device path plus
            // its name, or just its name at the top level.
            if (!StringUtils.isEmpty(backupImage.getDevicePath())) {
                getAllFolderChildrenByDevicePath(cloudName, userName,
                        backupImage.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImage.getFileName(),
                        device, cloudId, backupImages);
            } else {
                getAllFolderChildrenByDevicePath(cloudName, userName, backupImage.getFileName(), device, cloudId, backupImages);
            }
            backupImageList.addAll(backupImages);
            logger.debug("...Size..." + backupImageList.size());
            if (!CollectionUtils.isEmpty(backupImageList)) {
                // Every folder found, the selected one included, is listed for the files directly
                // in it, and those files are restored into the staging folder.
                for (BackUpImage backupImagedata : backupImageList) {
                    List<BackUpImage> backupImagesFolderFile = new ArrayList<>();
                    if (StringUtils.isNotEmpty(backupImagedata.getDevicePath())) {
                        backupImagesFolderFile = externalStorageBackupFileDao.getBackupFilesForBasePath(cloudId, cloudName,
                                userName, device,
                                backupImagedata.getDevicePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupImagedata.getFileName());
                    } else {
                        backupImagesFolderFile = externalStorageBackupFileDao.getBackupFilesForBasePath(cloudId, cloudName,
                                userName, device, backupImagedata.getFileName());
                    }
                    if (!CollectionUtils.isEmpty(backupImagesFolderFile)) {
                        folderSize = restoreBackupFolder(cloud, response, downloadFileTO, deviceUUID, path, tempdownloadDir,
                                backupImagesFolderFile, folderSize, restorePath);
                    }
                }
            }
            // The size is the sum over all files of sizeInBytes, or of size when sizeInBytes is 0.
            downloadTO.setSize(folderSize);
            logger.debug("Complted .....");
            // The zip is named after the DTO's file name and written next to the staging folder.
            // The staging folder is then deleted, and a delete error is only logged.
            ZipUtil.pack(new File(restorePath), new File(path + "/" + devicePath + ".zip"));
            logger.debug("Path..." + path);
            response.setHeader("filePath", path + "/" + devicePath + ".zip");
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(new File(restorePath));
            } catch (Exception e) {
                logger.trace("" + e);
                logger.error(" error trying to delete dir ...." + e.getMessage());
            }
        } catch (Exception e) {
            logger.error("Exception" + e.getMessage());
            logger.trace("Exception" + e);
            throw e;
        }
    }

    /**
     * Splits the folder's files into images held in the cloud, with storage place CLOUD and
     * chunks, and all others, which are fetched from gateways by id. Adds each file's size to
     * folderSize and returns the new total.
     */
    private long restoreBackupFolder(Cloud cloud, HttpServletResponse response, DownloadFileTO downloadFileTO,
            String deviceUUID, String path, File tempdownloadDir, List<BackUpImage> backupImages,
            long folderSize, String restoreFolderPath) {
        List<BackupFile> backupFiles = new ArrayList<>();
        List<BackupFile> backupFilesForPg = new ArrayList<>();
        long zipFileSize = 0;
        logger.debug("Size..." + backupImages.size());
        for (BackUpImage backupImage : backupImages) {
            BackupFile backupFileData = new BackupFile();
            if (StringUtils.isNotEmpty(backupImage.getStoragePlace())
                    && backupImage.getStoragePlace().equalsIgnoreCase("CLOUD")
                    && !CollectionUtils.isEmpty(backupImage.getChunkFiles())) {
                convertBackupImageToBackupFile(backupImage, backupFileData);
                backupFiles.add(backupFileData);
                zipFileSize = zipFileSize + backupImage.getSize();
            } else {
                convertBackupImageToBackupFile(backupImage, backupFileData);
                backupFileData.setId(backupImage.getId().toString());
                backupFilesForPg.add(backupFileData);
                zipFileSize = zipFileSize + backupImage.getSize();
            }
            if (backupImage.getSizeInBytes() != 0) {
                folderSize = folderSize + backupImage.getSizeInBytes();
            } else {
                folderSize = folderSize + backupImage.getSize();
            }
        }
        // The sum of sizes is doubled: sizes 10 and 20 give 60.
        zipFileSize = zipFileSize + zipFileSize;
        logger.debug("total size required create zip " + zipFileSize);
        restoreBackupFolder(cloud, response, downloadFileTO, deviceUUID, path, tempdownloadDir,
                backupFiles, backupFilesForPg, restoreFolderPath);
        return folderSize;
    }

    /**
     * True when the mount point's free space minus the given size is 0 or less. Example: 500 free
     * and 500 incoming give true. An empty size counts as 0.
     */
    private boolean checkMachineStorage(String fileSizeInString) {
        File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
        long incomingFileSize = 0;
        if (!StringUtils.isEmpty(fileSizeInString)) {
            incomingFileSize = Long.valueOf(fileSizeInString);
        }
        long availableSpaceInServer = file.getFreeSpace();
        logger.debug("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace()
                + "incoming File Size:" + incomingFileSize);
        if ((availableSpaceInServer - incomingFileSize) <= 0) {
            logger.debug("Space in server is exceeded........");
            return true;
        }
        return false;

    }

    /**
     * Copies the image's bean properties, converts its chunks to the local type and takes the file
     * path from the device path.
     */
    private void convertBackupImageToBackupFile(BackUpImage backupImage, BackupFile backupFileData) {
        BeanUtils.copyProperties(backupImage, backupFileData);
        List<ChunkFile> chunkList = new ArrayList<>();
        for (com.zallavia.pcbd.domain.ChunkFile chunkFile : backupImage.getChunkFiles()) {
            ChunkFile file = new ChunkFile();
            BeanUtils.copyProperties(chunkFile, file);
            chunkList.add(file);
        }
        backupFileData.setChunkFiles(chunkList);
        backupFileData.setFilePath(backupImage.getDevicePath());
    }

    /**
     * Collects every subfolder below filePath, recursing into each child. Example: C:/docs with
     * child a, which has child b, adds a and b. Since the recursion runs on a parallel stream, the
     * list fills in no fixed order.
     */
    private void getAllFolderChildrenByDevicePath(String cloudName, String userName, String filePath, Device device, int cloudId,
            List<BackUpImage> backupImages) {

        List<BackUpImage> backUpImagesTemp = externalStorageBackupFileDao.
                getBackupFolderForBasePath(cloudId, cloudName, userName, device, filePath);
        // children are collected from several threads of the parallel stream below
        synchronized (backupImages) {
            backupImages.addAll(backUpImagesTemp);
        }
        if (!CollectionUtils.isEmpty(backUpImagesTemp)) {
            Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
            stream.forEach(backUpImage -> {
                String devicePath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
                logger.debug("Inside loop after getting folders..bkpimages list size:" + backUpImagesTemp.size());
                if (StringUtils.isEmpty(backUpImage.getDevicePath())) {
                    devicePath = backUpImage.getFileName();
                }
                logger.debug("Inside loop to get immediate folders" + "deevicePath:" + devicePath);
                getAllFolderChildrenByDevicePath(cloudName, userName, devicePath, device, cloudId, backupImages);
            });
        }
    }

    /**
     * Restores the folder's files into restoreFolderPath. Gateway files are rebuilt from chunk
     * files on this server's disk. Cloud files are fetched chunk by chunk, decrypted and appended
     * to one file under the folder's path, with drive colons replaced. A download failure throws
     * code 507, and a chunk that gives no stream stops that file with the chunks written so far.
     */
    private void restoreBackupFolder(Cloud cloud, HttpServletResponse response, DownloadFileTO downloadFileTO,
            String deviceUUID, String path, File tempdownloadDir, List<BackupFile> backupFiles,
            List<BackupFile> backupFilesForPg, String restoreFolderPath) {

        String saltKeyTemp = StringUtils.EMPTY;
        String userName = downloadFileTO.getUserName();
        logger.debug("backupFilesForPg  " + backupFilesForPg.size());
        for (BackupFile backupFilePg : backupFilesForPg) {
            FileInfo fileInfo = fileDao.getFileFromPG(downloadFileTO.getUserName(), cloud.getCloudName(), backupFilePg.getId(), false);
            if (fileInfo != null) {
                String filePath = fileInfo.getFilePath();
                // Backslashes become forward slashes in the gateway path before the file name is
                // built.
                filePath = filePath.replace("\\", "/");
                fileInfo.setFilePath(filePath);
                downloadZipFileFromPGForPortal(cloud.getCloudName(), response, fileInfo, downloadFileTO, restoreFolderPath);
            }
        }
        logger.debug(".....SIZE...." + backupFiles.size());
        for (BackupFile backupFile : backupFiles) {
            String folderPath = "";
            String replaceValue = "";
            if (StringUtils.isNotEmpty(downloadFileTO.getFilePath())) {
                folderPath = downloadFileTO.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			} else {
                folderPath = ":";
                replaceValue = "_DRIVE";
            }
            String backupFileName = backupFile.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                    + backupFile.getFileName();
            String fileName = backupFileName.replaceAll(folderPath, replaceValue);
            // The restored file sits below the staging folder at its device path, with colons
            // replaced: C:/docs becomes C_DRIVE/docs.
            String tempPath = backupFile.getFilePath().replace(":", "_DRIVE");
            logger.debug("....fileName..." + fileName);
            fileName = fileName.replace("//", "\\");
            logger.debug(tempPath + "....fileName after replace..." + fileName);
            String fileCompletePath =
                    restoreFolderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + tempPath;
            logger.debug(tempPath + "....fileCompletePath.." + fileCompletePath);
            File file = new File(fileCompletePath);
            if (!file.exists()) {
                try {
                    file.mkdirs();
                } catch (Exception mkdirError) {
                    logger.trace("" + mkdirError);
                    logger.error("EXCPTION" + mkdirError.getMessage());
                }
            }
            fileCompletePath = fileCompletePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + backupFile.getFileName();
            logger.debug(".#############...fileCompletePath.." + fileCompletePath);
            List<ChunkFile> chunkFilesList = backupFile.getChunkFiles();
            int totalChunks = chunkFilesList.size();
            // Chunks are ordered by lower-cased name in part order; a pair with a null chunk or a
            // null name compares as less.
            Collections.sort(chunkFilesList, new Comparator<ChunkFile>() {
                @Override
                public int compare(ChunkFile c1, ChunkFile c2) {
                    if (c1 != null && c2 != null && c1.getFileName() != null && c2.getFileName() != null) {
                        return new CompareToBuilder().append(c1.getFileName().toLowerCase(), c2.getFileName().toLowerCase(),
                                CHUNK_NAME_ORDER).toComparison();
                    }
                    return -1;
                }
            });
            // The output file is opened once per record and every chunk is appended to it; it is
            // closed when the loop ends or fails.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileCompletePath))) {
                for (ChunkFile chunkFile : chunkFilesList) {
                    logger.debug("chunk file-------" + chunkFile.toString());
                    String syncDecryptKey = "SYNC_DECRYPT_KEY_PLACEHOLDER";
                    String productType = "sync";
                    String dedupVal = getDedupValue(userName);
                    logger.debug("..before chunk detail...." + userName + "...." + dedupVal + "...ch..." + chunkFile.getMd5());
                    // The chunk detail is looked up by md5, first as given, then ignoring case.
                    // Without a detail, the chunk is looked for under its own name in the user's
                    // lower-cased container.
                    ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(),
                            dedupVal, userName, false, false);
                    if (chunkDetail == null) {
                        chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(), dedupVal,
                                userName, false, true);
                    }
                    BufferedInputStream inputStream = null;
                    try {
                        if (chunkDetail == null) {
                            logger.debug("Chunk detail is null>>>>>>>>");
                            chunkDetail = new ChunkDetail();
                            chunkDetail.setCloudChunkName(chunkFile.getFileName());
                            chunkDetail.setUserName(userName);
                            chunkDetail.setContainerName(userName.toLowerCase());
                            chunkDetail.setMd5(chunkFile.getMd5());
                        }
                        logger.debug("CLOUD CHUNK NAME>>>>>>>>>" + chunkDetail.getCloudChunkName());
                        String backupId = backupFile.getId();
                        String containerName = chunkDetail.getContainerName();
                        StringBuilder fileNameToDownload = new StringBuilder();
                        fileNameToDownload.append(chunkDetail.getCloudChunkName());
                        int occurance = StringUtils.countMatches(fileNameToDownload.toString(), ".");
                        // Same naming rule as the client restores: a name with no dot, or a
                        // one-dot part name in a multi-chunk file, gets .<record id> appended.
                        if (occurance == 0 || (occurance == 1 && chunkFilesList.size() > 1
                                && fileNameToDownload.toString().startsWith("part"))) {
                            fileNameToDownload.append(".").append(backupId);
                        }
                        if (chunkDetail != null) {
                            containerName = chunkDetail.getContainerName();
                            if (!StringUtils.isEmpty(chunkDetail.getCloudStoragePath())) {
                                chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
                            }
                        }

                        if (!StringUtils.isEmpty(chunkDetail.getContainerName())
                                && !"ZallaVia".equalsIgnoreCase(chunkDetail.getContainerName())) {
                            productType = "backup";
                            syncDecryptKey = chunkDetail.getContainerName();
                        }
                        ChunkFile pgChunkFile = new ChunkFile();
                        BeanUtils.copyProperties(chunkFile, pgChunkFile);
                        // With the drive license flag set, the cloud chunk name is used without
                        // the suffix.
                        boolean isGDEnabled=isGDEnabled(cloud.getCloudCustomisableDetails());
                        String fileToDownload=fileNameToDownload.toString();
                        if(isGDEnabled) {
                        		fileToDownload=chunkDetail.getCloudChunkName();
                        		logger.debug(fileNameToDownload.toString()+"....chunk fileid... "+chunkDetail.getCloudChunkName());
                        }
                        logger.debug(chunkFile.getCloudStoragePath() + "for loop " + " BEFORE DOWNLOADING Chunks file " + " >>>>>> "
                                + fileToDownload + " ..new");
                        FileStatusElement fileStatusElement=new FileStatusElement();
                        // Chunks are downloaded into the device's upload folder, with the detail's
                        // owner as the folder name.
                        inputStream = cloudSupportService.downloadFile(cloud, tempdownloadDir.getPath(),
                                fileToDownload,
                                userName,backupFile.getDeviceUUID(),containerName, pgChunkFile, false,backupFile, fileStatusElement, chunkDetail.getUserName(),chunkDetail);
                        // no stream for this chunk: stop writing this file
                        if (inputStream == null) {
                            // A null stream stops this file; the chunks already appended stay in
                            // it.
                            break;
                        }
                    } catch (Exception downloadError) {
                        logger.trace("" + downloadError);
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException closeError) {
                            logger.trace("" + closeError);
                            logger.error("EXCPTION" + closeError.getMessage());
                        }
                        logger.error("ERROR Trying to download from orginal source path ..... "
                                + downloadError.getMessage());
                        throw new ParacloudBackupException("Azure download error", 507);
                    }
                    // The salt key is looked up for the chunk's upload timestamp with the backup
                    // product type.
                    saltKeyTemp = getEncryptOrDecryptKey(cloud.getCloudId(), chunkFile.getUploadedTimeStamp(),
                            "backup");
                    // Decrypted chunks land in decrypted/ under the device folder, with the
                    // detail's owner as the user name.
                    File decryptedFile = getDecryptedFileForPortal(cloud.getCloudName(), saltKeyTemp,
                            deviceUUID, chunkFile.getFileName(), inputStream, chunkDetail.getUserName(), path,
                            chunkFile, cloud.getCloudId(), chunkDetail);

                    try {
                        FileInputStream copyFileInput = new FileInputStream(decryptedFile.getAbsolutePath());
                        InputStream fif = new BufferedInputStream(copyFileInput);
                        logger.debug("$$$$$ isCompressed>>>>" + backupFile.isCompressed());
                        // Each decrypted chunk is unzipped on its own when the record is
                        // compressed.
                        if (backupFile.isCompressed()) {
                            fif = new GZIPInputStream(copyFileInput);
                        }
                        byte[] b = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = fif.read(b)) != -1) {
                            bos.write(b, 0, bytesRead);
                        }
                        fif.close();
                    } catch (IOException copyError) {
                        logger.error("Exception" + copyError.getMessage());
                        throw new ParacloudBackupException("Error trying to copy decrypted chunk " + copyError.getMessage(), 507);
                    }
                    // Counts down the chunks left; the value is logged.
                    totalChunks--;
                    logger.debug(" remaining chunks ......" + totalChunks);
                    logger.debug("....Download Done for " + backupFile.getFileName() + "...");
                }
            } catch (FileNotFoundException notFoundError) {
                logger.trace("" + notFoundError);
                logger.error("EXCPTION" + notFoundError.getMessage());
            } catch (IOException ioError) {
                logger.trace("" + ioError);
                logger.error("EXCPTION" + ioError.getMessage());
            }
        }
    }

    /**
     * Rebuilds one gateway file inside the staging folder from chunk files on this server's disk.
     * They sit under the upload path, the device UUID, the batch id when set, then chunk. Part
     * chunk names lose their last extension, and chunks are appended in part order, each unzipped
     * when the info marks the file compressed. A missing chunk file is logged and skipped.
     */
    private void downloadZipFileFromPGForPortal(String cloudName, HttpServletResponse response, FileInfo fileInfo,
            DownloadFileTO downloadFileTO, String restoreFolderPath) {
        String folderPath = "";
        String replaceValue = "";
        if (StringUtils.isNotEmpty(downloadFileTO.getFilePath())) {
            folderPath = downloadFileTO.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
        } else {
            folderPath = ":";
            replaceValue = "_DRIVE";
        }
        String backupFileName = fileInfo.getFilePath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
                + fileInfo.getFileName();
        // replaceAll treats the folder path as a regular expression. With no DTO path, the drive
        // colon is replaced, so D: then a separator then a.txt becomes D_DRIVE then the separator
        // then a.txt. With a DTO path, that prefix is removed, so the file lands relative to the
        // folder.
        String fileName = backupFileName.replaceAll(folderPath, replaceValue);
        String tempPath = fileInfo.getFilePath().replace(":", "_DRIVE");
        logger.debug("....fileName..." + fileName);
        fileName = fileName.replace("//", "\\");
        logger.debug(tempPath + "....fileName after replace..." + fileName);
        String fileCompletePath =
                restoreFolderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
        logger.debug(tempPath + "....fileCompletePath.." + fileCompletePath);
        logger.debug(" file is in pg .... " + fileInfo.getFileName() + "...." + fileInfo.getFilePath());

        List<String> list = fileInfo.getChunkFiles();
        Collections.sort(list, CHUNK_NAME_ORDER);
        String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + fileInfo.getDeviceUUID();
        if (!StringUtils.isEmpty(fileInfo.getBatchId())) {
            deviceTempPath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileInfo.getBatchId();
        }
        String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
        for (String chunkName : list) {
            if (!StringUtils.isEmpty(chunkName) && chunkName.startsWith("part")) {
                int endIndex = chunkName.lastIndexOf('.');
                if (endIndex != -1) {
                    chunkName = chunkName.substring(0, endIndex);
                }
            }
            logger.debug(" file from pg.................." + chunkName);
            String filePath = chunkFilePath + "/" + chunkName;
            // A chunk missing on disk is skipped, which leaves a shorter file.
            File file = new File(filePath);
            if (file.exists()) {
                long size = file.length();
                logger.debug(size + " file from pg.size................." + filePath);
                File copied = new File(fileCompletePath);
                // each chunk is appended to the file, gunzipped when the file was sent compressed
                try (InputStream in = fileInfo.isCompressed() ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file);
                        java.io.OutputStream out = org.apache.commons.io.FileUtils.openOutputStream(copied, true)) {
                    org.apache.commons.io.IOUtils.copy(in, out);
                } catch (IOException e) {
                    logger.trace("" + e);
                    logger.error("EXCPTION" + e.getMessage());
                }

            } else {
                logger.error(" file does not exists........" + filePath);
            }
        }
    }
}
