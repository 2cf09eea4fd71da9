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

@Service
public class DownloadServiceImpl implements DownloadService {

	private static Logger logger = LoggerFactory.getLogger(DownloadServiceImpl.class);

	private static final int BUFFER_CHUNK_SIZE = 1024;

	@Autowired
	private BackupFileDao backupFileDao;

	private static final String ERROR_TRYING_TO_DOWNLOAD_FROM_ORIGINAL_SOURCE_PATH = "ERROR Trying to download from orginal source path ..... ";

	private static final String MERGE = "merge";
	
	private static final String DECRYPTED = "decrypted";

	private static final String WRITTING_OUTSIDE_TO_STREAM_AND_DOWNLOAD_COUNT = "@#@#@#@##### Writing outside to stream ....download count>>";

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
	
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private EncryptionKeyDao encryptionKeyDao;

	@Autowired
	private BackUpImageDao backUpImageDao;

	@Autowired
	private FileDao fileDao;
	
	@Autowired
	private OneDriveDao oneDriveDao;
	
	@Autowired
	private FileEncryptionService fileEncryptionService;
	
	@Autowired
	private UtilService utilService;

	@Autowired
	private CloudSupportService cloudSupportService;

	@Autowired
	private SyncDownloadService syncDownloadService;
	
	@Autowired
	private SyncFileDao syncFileDao;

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
		BackupFile backupFile = fileDao.getBackupFile(userName, cloudName, backupId, gatewayName);
		if(backupFile==null){
			logger.debug(FILE_NOT_FOUND +backupId);
			throw new ParacloudBackupException(FILE_NOT_FOUND , 507);
		}
		if(!StringUtils.isEmpty(backupFile.getDedupBackupId())) {
			BackupFile dedupifiedFile = fileDao.getBackupFile(userName, cloudName, backupFile.getDedupBackupId(),gatewayName);
			if(dedupifiedFile==null){
				logger.debug(FILE_NOT_FOUND +backupId);
				throw new ParacloudBackupException(FILE_NOT_FOUND ,507);
			}
		}
		
		List<String> nameList = new ArrayList<>();
		logger.debug(" BEFORE DOWNLOADING Chunks  >>>>>> "+backupFile.getDeviceUUID());
		for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
			 String accessToken=oneDriveDao.getOneDriveAccessToken(authorizationTokenElement);
			 BufferedInputStream inputStream = null;
	            try{
	            	 String url="https://apis.live.net/v5.0/"+chunkFile.getFileId()+"/content?download=true&access_token="+accessToken;
	            	logger.debug(" *****************NEW DOWNLOAD URL***************** " + "https://apis.live.net/v5.0/"+chunkFile.getFileId()+"/content?download=true");
					inputStream = getInputStreamFromExternalStorage(url);
	                    
	              }catch(Exception e){
	            	  // fall back to the chunk's original source location
	            	  logger.trace(""+e);
	 			     logger.debug(ERROR_TRYING_TO_DOWNLOAD_FROM_ORIGINAL_SOURCE_PATH + e.getMessage());
	 			     String url=chunkFile.getFileSource();
	                  logger.debug(url+"Retry to download ....."+e.getMessage());
	                     inputStream = getInputStreamFromExternalStorage(url);
	              }

			getDecryptedFile(cloudName, saltKey, backupFile.getDeviceUUID(), chunkFile.getFileName(), inputStream);
			nameList.add(chunkFile.getFileName());
		}
		
		logger.debug(" After DOWNLOADING Chunks  >>>>>> "+backupFile.getDeviceUUID());
		
		String path = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + backupFile.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		String destPath = path + MERGE;
		String destFile = destPath + "/" + backupFile.getFileName();
		File destFolder = new File(destPath);
		if (destFolder.exists())
			ResourceFileHelper.deleteAllChildFilesExcludingDirectories(destFolder);
		
		FileUtils.merge(nameList, path+DECRYPTED, destFile);
		
		BufferedInputStream decryptedStream = null;
		try {
			decryptedStream = new BufferedInputStream(new FileInputStream(new File(destFile)), BUFFER_CHUNK_SIZE);
			logger.debug("************************DOWNLOADED*********************************" + destFile);
		} catch (FileNotFoundException e) {
			logger.trace(""+e);
			logger.error(e + " Unable to get decrypt file stream " + backupFile.getFileName(), e.getMessage());
		}
		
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

		DownloadTO downloadTO = new DownloadTO(mimeType, decryptedStream, fileSize,backupFile.getMd5());
		downloadTO.setPath(destFile);
		return downloadTO;
	}

	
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
	
	private File getDecryptedFile(String cloudName, String saltKey, String deviceUUID, String fileName,
			BufferedInputStream inputStream) {
		String path = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		
		File decryptedDir = new File(path + DECRYPTED );
		if (!decryptedDir.exists())
			decryptedDir.mkdir();
		createFolders(path);
		
		File decryptedFile = new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
		
		decryptedFile = fileEncryptionService.decrypt(saltKey, deviceUUID, inputStream, decryptedFile);
		return decryptedFile;
	}
	
	private void createFolders(String pathname){
		File decryptedDir=createDecryptedDirs(pathname);
	    if(decryptedDir!=null){
	    	logger.debug("Directory created successfully");
	    }
	}

	@Override
	public long countOfFilesToDownload(int cloudId, RestoreElement restoreElement, String userName) {
		long totalCount = 0;

		String cloudName = restoreElement.getCloudName();
		String deviceUUID = restoreElement.getDeviceUUID();
		String devicePath = restoreElement.getDevicePath();
		String fileName = restoreElement.getFileName();

		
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

}
