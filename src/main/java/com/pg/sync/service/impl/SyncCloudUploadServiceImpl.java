/*
 * Uploads the chunks of one synced file to a cloud and records where they went.
 * uploadAllSyncFilesToCloud finds the chunk folder and builds a BackupFile. It checks that a file
 * revision exists, then either uploads the chunks through uploadAllChunksToCloud or copies the
 * chunk list of an existing deduplicated backup. Finally it sorts the chunks by name, marks the
 * revision "ES" and saves the sync info. With encryption on, each chunk is looked up by md5: a
 * known chunk only gets its reference count raised, and a new one is encrypted, uploaded and
 * registered. With encryption off, all chunks are merged into one file and that file is uploaded.
 * The remaining public methods pass straight through to the DAOs or the cloud service.
 */
package com.pg.sync.service.impl;

import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.CloudSupportService;
import com.pg.service.UtilService;
import com.pg.service.impl.BaseUploadService;
import com.pg.sync.service.SyncCloudUploadService;
import com.pg.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.util.CollectionUtils;

public class SyncCloudUploadServiceImpl extends BaseUploadService
		implements
		SyncCloudUploadService {
	private static Logger logger = LoggerFactory
	.getLogger(SyncCloudUploadServiceImpl.class);
	private FileDao fileDao;
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	@Autowired
	private FileEncryptionService fileEncryptionService;
	@Autowired
	private UtilService utilService;
	@Autowired
	private CloudSupportService cloudUploadService;

	private FileRevisionDao fileRevisionDao;
	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}
	public void setExternalStorageBackupFileDao(
			ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}
	public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
		this.fileRevisionDao = fileRevisionDao;
	}
	public void setFileEncryptionService(
			FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}
	public void setCloudUploadService(
			CloudSupportService cloudUploadService) {
		this.cloudUploadService = cloudUploadService;
	}
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}
	@Override
	public boolean uploadAllSyncFilesToCloud(String cloudName, FileInfo fileInfo, String gatewayName, Cloud cloudTemp)
			{
		// Starts as the passed-in Cloud but is reloaded through utilService before a real chunk
		// upload, so the chunk upload works with the reloaded record.
		Cloud cloud = cloudTemp;
		logger.debug("  INSIDE uploadAllSyncFilesToLocalStorage ..... "
				+ fileInfo.getFileName());
		// temp folder path named after the device uuid
		String deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultSyncUploadPath(cloudName)
				+ fileInfo.getDeviceUUID();

		String batchId = fileInfo.getBatchId();
		logger.debug("@#@#@#Inside uploadAllChunksToCloud ..... "
				+ batchId);
		// With a batch id the chunk folder moves one level down; for device "d1" and batch "b7"
		// chunks are read from <syncUploadPath>d1<sep>b7<sep>chunk instead of
		// <syncUploadPath>d1<sep>chunk.
		if (!StringUtils.isEmpty(batchId)) {
			deviceTempPath = PCHelperConstant
			.getPropertyFileValueDefaultSyncUploadPath(cloudName)
			+ fileInfo.getDeviceUUID()
			+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		}
		logger.debug(fileInfo.getId()
				+ "@#@#@#Inside uploadAllChunksToCloud path ..... "
				+ deviceTempPath);

		String chunkFilePath = deviceTempPath
		+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
		+ "chunk";

		BackupFile backupFile = new BackupFile();
		backupFile.setChunkFiles(new ArrayList<ChunkFile>());
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setMd5(fileInfo.getMd5());
		backupFile.setSize(fileInfo.getSize());
		backupFile.setCompressed(fileInfo.isCompressed());
		// Comes from the user's sync policy and is null when the user name is not found.
		String dedupVal = getDedupValue(fileInfo.getUserName());
		String syncId = fileInfo.getId();
		// Ids with the "DEDUPED-FILE-" prefix are stripped so that only the hex part reaches
		// ObjectId; "DEDUPED-FILE-<id>" becomes "<id>", and a non-hex remainder makes the ObjectId
		// constructor throw IllegalArgumentException.
		if(fileInfo.getId().contains("DEDUPED-FILE-")){
			syncId = fileInfo.getId().replaceAll("DEDUPED-FILE-", "");
		}
		backupFile.setBackupId(new ObjectId(syncId));
		
		FileRevision fileRevisionById = getFileRevisionById(syncId);
		// Returns true before any upload when no revision exists, which, as the log text says,
		// lets the caller delete the local entry.
		if(fileRevisionById == null){
			logger.debug("File revision is empty for ID :"+syncId+"... is empty so send true to delete file in local db");
			return true;
		}
		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());
		boolean uploadSuccess;
		// With no dedup backup id the chunks are really uploaded. Otherwise the chunk list of the
		// earlier backup is reused with no cloud transfer, and an empty or missing list returns
		// false with nothing saved.
		if (StringUtils.isEmpty(fileInfo.getDedupBackupId())) {
			cloud = utilService.getCloud(cloud.getCloudId());
			uploadSuccess = uploadAllChunksToCloud(cloudName, fileInfo, gatewayName,
					chunkFilePath, backupFile, cloud,
					fileInfo.getUserName(), dedupVal);
		} else {
			List<ChunkFile> list = utilService
					.getSyncFileIfExists(fileInfo.getDedupBackupId());
			if (CollectionUtils.isEmpty(list)) {
				logger.debug("@#@#@#INside dedupification list empty..... false");
				return false;
			}
			backupFile.setChunkFiles(list);
			uploadSuccess = true;
		}

		backupFile.setDedupBackupId(fileInfo.getDedupBackupId());
		List<ChunkFile> list = backupFile.getChunkFiles();
		// Names are compared as plain strings, so "part10" sorts before "part2". This sort also
		// restores name order after getLastStoragePath reorders the same list by time.
		Collections.sort(list, new Comparator<ChunkFile>() {
			@Override
			public int compare(ChunkFile d1, ChunkFile d2) {
				return d1.getFileName().compareTo(d2.getFileName());
			}
		});
		backupFile.setChunkFiles(list);
		List<com.zallavia.pcbd.domain.ChunkFile> refList = new ArrayList<com.zallavia.pcbd.domain.ChunkFile>();
		for (ChunkFile chunkFile : list) {
			com.zallavia.pcbd.domain.ChunkFile file = new com.zallavia.pcbd.domain.ChunkFile();
			BeanUtils.copyProperties(chunkFile, file);
			refList.add(file);
		}
		
		// Only a successful upload or dedup reuse sets the revision's storage place to "ES" and
		// saves the sorted chunk list; a failure leaves both untouched.
		if (uploadSuccess) {
			updateSyncRevisionTable(cloudName,backupFile.getBackupId().toString(), "ES");
			logger.debug("  Before calling saveSyncFileInfo "+backupFile.getFilePath());
			// save the chunk files list
			utilService.saveSyncFileInfo(1, cloudName,fileInfo.getUserName(), backupFile);
			logger.debug("  After calling saveSyncFileInfo ");
		}
		return uploadSuccess;
	}

	@Override
	public void removeBackupFromTempDb(Cloud cloud, ObjectId backupId) {
		logger.debug("...Removing file from backup pg "
				+ backupId.toString());
		utilService.removeBackupFromTempDb(cloud, backupId, true);
	}

	private FileRevision getFileRevisionById(String syncRevisionId) {
		// The id must be a valid 24-hex-digit string, or ObjectId throws before the DAO is
		// reached.
		return fileRevisionDao.getFileRevisionById(1, new ObjectId(syncRevisionId));
	}

	private String getDedupValue(String userName) {
		String dedupVal = null;
		// A null user leaves the dedup value null, and that null is passed on to the chunk-detail
		// lookups.
		User user = utilService.getUserInfoByName(1 , userName);
		if(user != null){
			SyncPolicy syncPolicy = utilService.getSyncPolicy(
					1, user.getSyncPolicyName());
			dedupVal = syncPolicy.getDedup();
		}
		logger.debug(" dedup value .... "+dedupVal);
		return dedupVal;
	}

	private boolean uploadFileToCloud(String cloudName, File file,
			String deviceUUID, BackupFile backupFile,
			String gatewayName, boolean nonChunkable, boolean uploadSuccess,
			Cloud cloud, String userName, String batchId, String dedupType)
					throws BaseException {
		// Builds <basePath><cloudName>/sync-upload/<deviceUUID><sep>, plus <batchId><sep> when a
		// batch id is set, and creates that folder before any encryption writes into it.
		String pathname = PCHelperConstant.getZallaviaFolderBasePath()
		+ cloudName
		+ "/" + "sync-upload"
		+ "/" + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		if (!StringUtils.isEmpty(batchId)) {
			pathname = pathname + batchId
			+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		}

		// # Check if the file needs to be encrypted
		createFoldersForUpload(pathname);
		// The stored name is the chunk name plus "." plus the backup id; chunk "abc" of backup X
		// becomes "abc.X". That name is also saved as the ChunkFile file name.
		String encryptedFileName = file.getName()+ "." + backupFile.getBackupId().toString();
		File encryptedFile;
		// Encryption runs only when the property is exactly "true". In every other case the source
		// chunk itself is uploaded, so the delete calls below remove the original chunk file.
		if (!StringUtils.isEmpty(PCHelperConstant
				.getPropertyFileValueEncryptionEnabled())
				&& "true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) {
			
			encryptedFile = new File(pathname + "encrypted" + "/"
					+ encryptedFileName);
			String syncUniqueKey = "SYNC_UNIQUE_KEY_PLACEHOLDER";
			logger.debug("before encryption ... "+file.getPath());
			// The salt key is fetched again for every chunk uploaded.
			String saltKey = utilService.getEncryptionKey(1, "sync");
			encryptedFile = fileEncryptionService.encrypt(saltKey, syncUniqueKey,
					file, encryptedFile);
			logger.debug(encryptedFileName
					+ "after Encryption........^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

		} else {
			encryptedFile = file;
			logger.debug("fileName...." + encryptedFile.getName());
		}

		if (encryptedFile.exists() == true) {
			logger.debug(" BEFORE UPLOAD FILE .... " + pathname);
			FileStatusElement fileStatusElement = null;
			String lastStoragePathForSameFile = "";

			// The cloud storage path of the most recently uploaded chunk of this backup is handed
			// to uploadToCloud; for the first chunk it stays the empty string.
			lastStoragePathForSameFile = getLastStoragePath(backupFile,
					lastStoragePathForSameFile);

			fileStatusElement = cloudUploadService.uploadToCloud(cloud, null,
					encryptedFile, userName, true,
					lastStoragePathForSameFile, null, backupFile, gatewayName);

			// A failed upload deletes the local file and returns false before any ChunkFile is
			// recorded, so the backup's chunk list is unchanged.
			if (!(fileStatusElement.isUploadStatus())) {
				encryptedFile.delete();
				return false;
			}

			// fSPath is the trimmed base64 md5 of the uploaded file name. Base64 can contain "/",
			// which is turned into "_" so the value does not split into path segments.
			String encodedFileName = convertStringTOBase64(encryptedFile
					.getName()).replaceAll("/", "_");

			logger.debug(" AFTER UPLOAD FILE .... "
					+ fileStatusElement.isUploadStatus());
			// Try updating the meta data to the pg
			try {
				ChunkFile chunkFile = new ChunkFile();
				chunkFile.setFileName(encryptedFileName);
				// The md5 and size describe the original, unencrypted chunk, while the chunk size
				// passed to updateRefChunks below is the encrypted length in whole KiB (3000 bytes
				// gives 2).
				chunkFile.setMd5(MD5Generator.generateMD5OfFile(file));
				chunkFile.setFileId(fileStatusElement.getFileId());
				chunkFile.setFileSource(file.getName());
				chunkFile.setfSPath(encodedFileName);
				chunkFile.setSize(file.length());
				chunkFile.setProductType("SYNC");
				chunkFile.setCloudStoragePath(fileStatusElement
						.getCloudStoragePath());
				backupFile.setCloudStoragePath(fileStatusElement
						.getCloudStoragePath());
				chunkFile.setUploadedTimeStamp(System.currentTimeMillis());

				// The chunk is added to the backup before the reference update, so if
				// updateRefChunks throws the chunk stays listed even though the method returns
				// false.
				backupFile.getChunkFiles().add(chunkFile);

				com.zallavia.pcbd.domain.ChunkFile chunkFileRef = new com.zallavia.pcbd.domain.ChunkFile();
				BeanUtils.copyProperties(chunkFile, chunkFileRef);
				long chunkSize = encryptedFile.length() / 1024L;
				updateRefChunks(chunkFileRef, backupFile.getId(),externalStorageBackupFileDao,null,dedupType,userName,false,false,deviceUUID,cloud,chunkSize,gatewayName);

			} catch (Exception e) {
				logger.error(" JSON EXEPTION " + e);
				fileStatusElement.setUploadStatus(false);
			}

			// Runs on both success and metadata failure, so the local file never outlives this
			// call once the upload was attempted.
			encryptedFile.delete();
			return fileStatusElement.isUploadStatus();

		} else {
			logger.debug("File not exists so return ");
			return false;
		}
	}

	/**
	 * Sorts the backup's own chunk list in place, newest first (timestamps 100, 300, 200 give 300
	 * first), and returns that chunk's storage path. An empty list returns the passed default
	 * unchanged.
	 */
	private String getLastStoragePath(BackupFile backupFile,
			String lastStoragePathForSameFile) {
		String lastStoragePathForSameFileTemp = lastStoragePathForSameFile;
		List<ChunkFile> files = backupFile.getChunkFiles();
		if (!CollectionUtils.isEmpty(files)) {
			// sort newest upload first
			Collections.sort(files, new Comparator<ChunkFile>() {
				@Override
				public int compare(ChunkFile c1, ChunkFile c2) {
					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();
					if (t2 > t1) {
						return 1;
					} else if (t1 > t2) {
						return -1;
					} else {
						return 0;
					}
				}
			});
			ChunkFile chunkFile = files.get(0);
			lastStoragePathForSameFileTemp = chunkFile
			.getCloudStoragePath();
		}
		return lastStoragePathForSameFileTemp;
	}

	/**
	 * Raises the reference count by one and saves it under the cloud's id. On an optimistic-lock
	 * conflict it re-reads the detail by md5, first by exact user name and then
	 * case-insensitively, and saves it under 1. Other exceptions from the first save are not
	 * caught.
	 */
	private void updateRefChunks(String userName, Cloud cloud,
			String dedupVal, String md5,ChunkDetail chunkDetail) {

		try {

			int refCount = chunkDetail.getRefCount() + 1;
			chunkDetail.setRefCount(refCount);
			externalStorageBackupFileDao.saveChunkDetail(
					cloud.getCloudId(), chunkDetail);
			logger.debug(refCount + " Chunk updated succcessfully  .........."
					+ chunkDetail.getCloudChunkName());

		} catch (OptimisticLockingFailureException e) {
			logger.trace("" + e);
			logger.error("Exception while updating ref chunks :" + e);
			// retry the update a limited number of times
			int maxTries = 5;
			int count = 0;
			// Each retry waits two seconds; an InterruptedException, a null detail or a failed
			// save all count as one try, and after the fifth failed try the update is dropped with
			// only a log entry.
			while (true) {
				try {
					Thread.sleep(2000);
					logger.debug(" retry chunk update ..............." + md5);
					ChunkDetail chunkDetailObj = externalStorageBackupFileDao
					.getChunkDetailForMd5(1, md5, dedupVal,userName,true,false);
					if(chunkDetailObj == null){
						logger.debug("................chunk detail is empty for userName "+userName +" so search with userName case insesitive...........");
						chunkDetailObj = externalStorageBackupFileDao
						.getChunkDetailForMd5(1, md5, dedupVal,userName,true,true);
					}
					int refCount = chunkDetailObj.getRefCount() + 1;
					chunkDetailObj.setRefCount(refCount);
					externalStorageBackupFileDao.saveChunkDetail(
							1, chunkDetailObj);
					break; // Will exit the while loop

				} catch (Exception ex) {
					logger.trace("" + ex);
					logger.error(" ex ..." + ex.getMessage());
					if (++count == maxTries) {
						break;
					}
				}
			}
		}
	}

	/**
	 * An md5 digest is 16 bytes, which base64 encodes as 24 characters ending in "=="; cutting two
	 * characters leaves 22. A null name returns null.
	 */
	private String convertStringTOBase64(String name) {
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			// drop the last two characters (the "==" padding of the md5 digest)
			base64EncodeString = base64EncodeString.substring(0,
					base64EncodeString.length() - 2);
			logger
			.debug("ecncoded value for given string is "
					+ base64EncodeString);

		}
		return base64EncodeString;
	}

	private boolean uploadAllChunksToCloud(String cloudName, FileInfo fileInfo, String gatewayName,
			String chunkFilePath, BackupFile backupFile, Cloud cloud,
			String userName, String dedupType) {
		// Read each and every chunked piece
		boolean uploadSuccess = false;

		String batchId = fileInfo.getBatchId();
		// The encrypted path handles chunks one by one with dedup; the plain path merges all
		// chunks and uploads a single file.
		if (!StringUtils.isEmpty(PCHelperConstant
				.getPropertyFileValueEncryptionEnabled())
				&& "true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) {

			for (String fileName : fileInfo.getChunkFiles()) {
				File file = new File(chunkFilePath + "/" + fileName);
				long fileSize = file.length();
				logger
				.debug(" file before........................................................................."
						+ fileName);
				// The number of dots decides how the md5 is read from the name. A name with no dot
				// gets ".<backupId>" appended so it matches the naming used for uploaded chunks.
				int occurance = StringUtils.countMatches(fileName, ".");
				String md5 = getMd5FromFileName(fileName,occurance);
				if(occurance <= 1 && occurance == 0){
					fileName = fileName + "." + backupFile.getBackupId().toString();
				}

				logger.debug(md5
						+ "......... file after........................................................................."
						+ fileName);

				String dedupVal = getDedupValue(userName);
				ChunkDetail chunkDetail = externalStorageBackupFileDao
				.getChunkDetailForMd5(1, md5, dedupVal,userName,true,false);
				
				// The chunk is looked up by exact user name first, then case-insensitively, so a
				// user name differing only in case still finds an existing chunk.
				if (chunkDetail == null ) {
					logger.debug("................chunk detail is empty for userName "+userName +" so search with userName case insesitive...........");
					chunkDetail = externalStorageBackupFileDao
					.getChunkDetailForMd5(1, md5, dedupVal,userName,true,true);
				}
				
				logger.debug("$%$%$%$%$%$%$%$%$%$%$%$%$%$%......"+chunkDetail);
				// check if chunk already exists then dont insert and update the
				// reference
				if (chunkDetail != null) {
					logger
					.debug(md5
							+ "......... CHUNK EXISTS ........................................");
					ChunkFile chunkFile = new ChunkFile();
					chunkFile.setFileName(fileName);
					chunkFile.setMd5(md5);
					chunkFile.setfSPath(chunkDetail.getCloudStoragePath());
					chunkFile.setFileId(fileName);
					chunkFile.setSize(file.length());
					chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
					chunkFile.setCloudStoragePath(chunkDetail
							.getCloudStoragePath());
					chunkFile.setProductType("SYNC");
					backupFile.getChunkFiles().add(chunkFile);

					int refCount = chunkDetail.getRefCount() + 1;
					chunkDetail.setRefCount(refCount);
					externalStorageBackupFileDao.saveChunkDetail(
							1, chunkDetail);
					uploadSuccess = true;
					continue;
				}
				logger
				.debug(fileSize
						+ " aaa Cloud upload  FILE started ..... . path ... "
						+ chunkFilePath
						+ " batchid .... "
						+ batchId);
				boolean uploadStatus = uploadFileToCloud(cloudName,
						fileInfo,gatewayName, backupFile, fileName, file,
						fileSize, cloud, userName, batchId, dedupType);
				logger
				.debug(" after uploading ................. "
						+ uploadStatus);
				// The first failed chunk ends the loop and returns false. Chunks handled before it
				// stay uploaded or referenced, and an empty chunk list also returns false.
				if (!uploadStatus) {
					logger.debug("....upload failed so return false");
					return false;
				} else {
					uploadSuccess = uploadStatus;
				}
			}

			logger
			.debug(" upload status in multithread ................. "
					+ uploadSuccess);
			return uploadSuccess;

		} else {
			// upload original file directly to cloud
			String filePath = mergeAllChunksAndCreateSingleFile(fileInfo,
					chunkFilePath, cloudName);
			File file = new File(filePath);
			long fileSize = file.length();
			logger
			.debug(fileSize
					+ "Cloud upload  FILE started inside no encryption..... "
					+ file.getName());
			uploadSuccess = uploadFileToCloud(cloudName, fileInfo, gatewayName,
					backupFile, file.getName(), file,
					fileSize, cloud, userName, batchId, dedupType);
			return uploadSuccess;
		}
	}

	/**
	 * One dot without a "part" prefix keeps the text before the dot ("abc.dat" gives "abc"). One
	 * dot with the prefix keeps the text after it ("part.abc" gives "abc"). No dot keeps the whole
	 * name, and more dots keep the text between the first and last dot ("part.abc.7" gives "abc").
	 */
	private static String getMd5FromFileName(String fileName,int occurance) {

		  String md5 = "";
		  if(occurance == 1 && !fileName.startsWith("part")){
			  md5 = fileName.substring(0,fileName.lastIndexOf('.'));
		  }else if(occurance == 1 && fileName.startsWith("part")){
			  md5 = fileName.substring(fileName.lastIndexOf('.')+1);
		  }else if(occurance == 0){
			  md5 = fileName;
		  }else if(occurance > 1){
			  md5 = fileName.substring(fileName.indexOf('.')+1,fileName.lastIndexOf('.'));
		  }
		  return md5;
		   
	}

	private String mergeAllChunksAndCreateSingleFile(FileInfo fileInfo,
			String chunkFilePath, String cloudName) {
		logger.debug("inside merge into a single file............");
		String deviceTempPath = PCHelperConstant
		.getPropertyFileValueDefaultUploadPath(cloudName)
		+ fileInfo.getDeviceUUID();
		String destinationPath = deviceTempPath
		+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
		+ "merge"
		+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
		+ fileInfo.getFileName();
		FileUtils.merge(fileInfo.getChunkFiles(), chunkFilePath,
				destinationPath);
		return destinationPath;
	}

	/**
	 * Turns any exception from the real upload into false. On failure, if a previous backup id is
	 * set, it copies that backup's chunk entry with the same file name into the current backup,
	 * but it still reports failure.
	 */
	private boolean uploadFileToCloud(String cloudName,FileInfo fileInfo, String gatewayName,
			BackupFile backupFile, String fileName, File file,
			long fileSize, Cloud cloud, String userName, String batchId, String dedupType) {
		boolean uploadSuccess = false;
		{
			logger.debug("throttle limit not reached");
			// Call cloud upload
			try {
				uploadSuccess = uploadFileToCloud(cloudName, file,
						fileInfo.getDeviceUUID(), backupFile,gatewayName, false,
						uploadSuccess, cloud, userName, batchId,dedupType);

			} catch (Exception e) {
				logger.trace("" + e);

				logger.error("Exception While Uploading File to Cloud :"
						+ e.getMessage());
				logger.debug(" UNABLE TO UPLOAD FILES ..... " + file.getName());
				if (!StringUtils.isEmpty(fileInfo.getPrevBackupId())) {
					BackupFile backupFileObj = fileDao.getSyncFile("",cloudName, fileInfo.getPrevBackupId(),gatewayName);
					if (backupFileObj != null) {
						for (ChunkFile chunkFile : backupFileObj
								.getChunkFiles()) {
							if (fileName.equals(chunkFile.getFileName())) {
								backupFile.getChunkFiles().add(chunkFile);
							}
						}
					}
				}
				uploadSuccess = false;
			}
		}
		return uploadSuccess;
	}

	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName,
			String gatewayName) {
		fileDao.deleteSyncFile(fileInfo,cloudName, gatewayName);
	}

	@Override
	public long getThreadSize(String cloudName) {
		return fileDao.getThreadSize(cloudName);
	}

	private void updateSyncRevisionTable( String cloudName, String syncRevisionId, String storagePlace) {
		// Uses the literal 1 as the first argument and the backup id as an ObjectId, so the id
		// must be valid hex.
		fileRevisionDao.updateExternalStorageStatusOfFile(1, cloudName, new ObjectId(
				syncRevisionId), storagePlace);
		logger.debug("INSIDE update sync table after upload to external storage ..... ");
	}

	@Override
	public void deleteFile(Cloud cloud,
			BackupFile backupFile) {
	cloudUploadService.deleteFile(cloud, backupFile);
		
	}
	@Override
	public FileInfo getFileFromPG(String cloudName, String id, boolean sync) {
		return fileDao.getFileFromPG("",cloudName, id, sync);
	}
	@Override
	public List<FileInfo> getFilesForUpload(String cloudName) {
		return fileDao.getFilesForSyncUpload(cloudName);
	}
	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName) {
		fileDao.deleteSyncFile(fileInfo,cloudName);
		
	}
	@Override
	public ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(
			int cloudId, String fileName, String filePath,
			String userName) {
		return fileDao.getConsolImgbyFilenameDevicepathandUsername(cloudId,fileName,filePath,userName);
	}
	@Override
	public boolean isRevisionExistforConsId(int cloudId, ObjectId consolidatedImageId) {
		// Answers true only when the DAO returns a latest revision for the consolidated image id,
		// looked up with an empty string as the second argument.
		if(fileRevisionDao.getLatestRevision(cloudId, "", consolidatedImageId)!=null){
			return true;
		}
		return false;
	}
	@Override
	public void moveSyncFailedFilesToBkpQueue(String cloudName, FileInfo fileInfo) {
		fileDao.moveSyncFailedFilesToBkpQueue(fileInfo,cloudName);
	}

}
