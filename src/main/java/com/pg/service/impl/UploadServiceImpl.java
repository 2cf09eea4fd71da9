/*
 * Uploads queued backup files to cloud storage chunk by chunk and records the result. It also
 * holds thin methods that pass queue and record operations through to the file, backup-file, drive
 * and util DAOs. uploadAllFilesToCloud builds a BackupFile from the queued FileInfo, and
 * uploadAllChunksToCloud then walks the chunk list: it reuses chunks already in the FileInfo's
 * uploaded map, references chunks whose MD5 the dedup store already holds, and sends the rest
 * through checkNThrottleAndUploadChunkFileToCloud and uploadFileToCloud, which encrypt, upload
 * through the cloud support service and update chunk references. The returned FileStatusElement's
 * status and code pick the caller's branch: chunks missing or already moved, upload success with
 * chunk saving and temp-record removal, or failure. A Boolean job flag in MemoryStore is read
 * before each chunk and before recording each upload, so clearing it stops work between chunks.
 */
package com.pg.service.impl;

import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.OneDriveDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/****************************
 * This class has the methods for uploading files to cloud
 * and also updating the file information
 *********************************/
@Service
public class UploadServiceImpl extends BaseUploadService implements UploadService {

	private static Logger logger = LoggerFactory.getLogger(UploadServiceImpl.class);

	/**
	 * Internal status code, set on the FileStatusElement when a chunk is missing on disk but its
	 * backup image is already stored in the cloud; uploadAllFilesToCloud handles it the same way
	 * as HTTP_FILE_NOT_PRESENT_LOCALLY.
	 */
	public static final int HTTP_FILE_ALREADY_MOVED = 555;
	/**
	 * Internal status code for a chunk missing on disk while the upload mount point exists; it
	 * comes with status true, so the caller takes its cleanup branch rather than its failure
	 * branch.
	 */
	public static final int HTTP_FILE_NOT_PRESENT_LOCALLY = 556;
	/**
	 * MemoryStore key for the set of lower-cased user names that had no user record; the whole set
	 * is stored again each time a name is added.
	 */
	private static final String BLACK_LIST_USERS = "BlackListUsers";

	@Autowired
	private FileDao fileDao;

	@Autowired
	private OneDriveDao oneDriveDao;

	@Autowired
	private FileEncryptionService fileEncryptionService;

	@Autowired
	private UtilService utilService;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	
	@Autowired
	private BackupFileDao backupFileDao;
	
	@Autowired
	private UtilDao utilDao;
	
	/**
	 * Key passed to utilService.getEncryptionKey to fetch the salt key used when encrypting
	 * chunks.
	 */
	private static final String BACKUP = "backup";
	/**
	 * MemoryStore key holding a Boolean; an absent entry counts as running, while false stops
	 * uploads before the next chunk and skips recording a chunk that was just uploaded.
	 */
	private static final String IS_JOB_RUNNING = "isJobRunning";

	@Autowired
	private CloudSupportService  cloudSupportService;

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setCloudSupportService(CloudSupportService cloudSupportService) {
		this.cloudSupportService = cloudSupportService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	/**
	 * To set oneDriveDao on setter injection
	 * 
	 * @param oneDriveDao
	 */
	public void setOneDriveDao(OneDriveDao oneDriveDao) {
		this.oneDriveDao = oneDriveDao;
	}

	/**
	 * To set fileEncryptionService on setter injection
	 * 
	 * @param fileEncryptionService
	 */
	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	/**
	 * This method saves the file information
	 *
	 * @param cloudName
	 * @param userName
	 * @param fileInfo
	 * @return
	 */
	@Override
	public boolean saveFileInfo(String cloudName, String userName, FileInfo fileInfo) {
		// The DAO takes fileInfo first, then the cloud name, then the user name, unlike this
		// method's parameter order.
		return fileDao.saveFileInfo(fileInfo,cloudName, userName);
	}

	/**
	 * This method saves the sync file information
	 *
	 * @param cloudName
	 * @param gatewayName
	 * @param fileInfo
	 * @return
	 */
	@Override
	public boolean saveFileInfoForSync(String cloudName, String gatewayName, FileInfo fileInfo) {
		return fileDao.saveFileInfoForSync(fileInfo,cloudName, gatewayName);
	}

	/**
	 * This method gets the BackupFile from gateway
	 *
	 * @param userName
     * @param cloudName
	 * @param backupId
	 * @param gatewayName
	 * @return
	 */
	@Override
	public BackupFile getBackupFile(String userName,String cloudName, String backupId, String gatewayName) {
		return fileDao.getBackupFile(userName, cloudName, backupId, gatewayName);
	}

	/**
	 * This method gets the OneDriveAccessToken for the given authorization token element
	 *
	 * @param pciAuthorizationTokenElement
	 * @return
	 */
	@Override
	public String getOneDriveAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		return oneDriveDao.getOneDriveAccessToken(pciAuthorizationTokenElement);
	}

	/**
	 * This method deletes the backupFile for the backupId
	 *
	 * @param userName
	 * @param cloudName
	 * @param backupId
	 * @param gatewayName
	 */
	@Override
	public void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		fileDao.deleteBackupFile(userName, cloudName, backupId, gatewayName);
	}

	@Override
	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		return fileDao.getFileInfo(cloudName, userName, gatewayName, dedupifiedBackupId);
	}

	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		return fileDao.getBackupFileInfo(cloudName, userName, gatewayName, dedupifiedBackupId);
	}

	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName) {
		fileDao.deleteFile(fileInfo,cloudName);
	}

	/**
	 * Returns true when the device is missing or deleted, when a chunk was reported missing or
	 * already moved, or when every chunk uploaded and the chunks were saved; returns false when
	 * the chunk upload reported failure or saving the chunks threw.
	 */
	@Override
	public boolean uploadAllFilesToCloud(String cloudName, FileInfo fileInfo, Cloud cloud, RateLimiter rateLimiter) {
		logger.debug("  INSIDE uploadAllFilesToCloud..... " + fileInfo.getId());
		// create device temp path in upload location to hold
		// chunks
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + fileInfo.getDeviceUUID();
		String batchId = fileInfo.getBatchId();
		logger.debug("@#@#@#Inside uploadAllChunksToCloud ..... " + batchId);
		if (!StringUtils.isEmpty(batchId)) 
		{
			deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) 
					+ fileInfo.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		}
		logger.debug("@#@#@#Inside devicetempath ..... " + deviceTempPath);
		String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
		// The BackupFile collects a ChunkFile for every chunk that is reused or uploaded; its id
		// and backupId both come from the FileInfo id, which must be a valid ObjectId hex string
		// or the ObjectId constructor throws.
		BackupFile backupFile = new BackupFile();
		backupFile.setChunkFiles(new ArrayList<ChunkFile>());
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setMd5(fileInfo.getMd5());
		backupFile.setSize(fileInfo.getSize());
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());
		backupFile.setCompressed(fileInfo.isCompressed());
		backupFile.setId(fileInfo.getId());
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));		
		String userName = fileInfo.getUserName();
		String gatewayName = fileInfo.getGatewayName();
		logger.debug("@#@#@# before Inside uploadAllChunksToCloud ..... " + fileInfo.getBatchId());

		// For a missing or deleted device the method returns true at once, so no chunk is read or
		// uploaded.
		Device device = utilService.getDeviceForUUID(cloud.getCloudId(), fileInfo.getDeviceUUID());
		if (device == null || device.isDeleted()) 
		{
			return true;
		}
		// Both totals start at zero and are passed by value; uploadAllChunksToCloud hands the sums
		// back on the FileStatusElement.
		long pgFileSize = 0;
		long uploadedFileSize = 0;
		FileStatusElement fileStatusElement = uploadAllChunksToCloud(cloudName, userName, fileInfo, gatewayName,
				chunkFilePath, backupFile, cloud, rateLimiter, device, pgFileSize, uploadedFileSize);

		boolean isFileUploaded = fileStatusElement.isUploadStatus();

		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		backupFile.setId(fileInfo.getId());
		// Both codes mean the chunks are no longer on disk; a property chooses between marking
		// this gateway as having processed the file and cleaning up the file's records.
		if (fileStatusElement.getUploadStatuscode() == HTTP_FILE_ALREADY_MOVED 
			|| fileStatusElement.getUploadStatuscode() == HTTP_FILE_NOT_PRESENT_LOCALLY) 
		{
			logger.debug("..file not present locally .. " + fileStatusElement.getUploadStatuscode());
			if(PCHelperConstant.getPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv())
			{
				logger.debug("inside update gateway name when pg not found");
				// The record is reloaded from Mongo so the gateway name is added to the stored
				// processed list, not to the queued FileInfo's copy.
				FileInfo fileInfoObj = utilService.getFileInfoFromMongo(cloud.getCloudId(), cloudName, fileInfo.getId());
				logger.debug("fileInfo:"+fileInfoObj);
				if(fileInfoObj!=null)
				{
					List<String> processedFileList = null ;
					if(CollectionUtils.isEmpty(fileInfoObj.getProcessedPgList()))
					{
						processedFileList = new ArrayList<>();
					}
					else
					{
						processedFileList = fileInfoObj.getProcessedPgList();
					}
					processedFileList.add(PCHelperConstant.getPropertyFileValueGatewayname());
					logger.debug("processed pg list before remove duplicates:"+processedFileList.size());
					// Duplicates are removed by passing through a HashSet, so list order is not
					// kept; e.g. [g1, g2] with g1 added again stays at two entries.
					processedFileList=  new ArrayList<>(new HashSet<>(processedFileList));
					logger.debug("processed pg list after remove duplicates:"+processedFileList.size());
					fileInfoObj.setProcessedPgList(processedFileList);
					utilService.saveFileInfoInMongo(fileInfoObj);
				}
				else
				{
					logger.debug("fileInfo is null when taking from backup_pg");
				}

			}
			else
			{
				logger.debug(fileStatusElement.getUploadStatuscode() + "...NOT PRESENT.........status coode...."+fileStatusElement.getUploadStatuscode());
				logger.debug("......FILE_INFO....." + fileInfo.getFileName() + "...." + fileInfo.getSize());

				// release the storage counted for a file whose chunks are no longer present locally
				if (fileStatusElement.getUploadStatuscode() == HTTP_FILE_NOT_PRESENT_LOCALLY) 
				{
					BackUpImage backUpImage = utilService.getBackupImageFile(1,
							fileInfo.getId(), device);
					if (backUpImage != null && !"CLOUD".equals(backUpImage.getStoragePlace())) 
					{
						// The size is in bytes and is rounded up to whole KB: 1500 bytes gives
						// ceil(1.46) = 2.
						long filesizeInKB = (long) Math.ceil((backupFile.getSize() / 1024.0));
						logger.debug(fileStatusElement.getUploadStatuscode() + "...DELETE...... "+ filesizeInKB + "...." + fileInfo.getUserName());

						OneDriveUtil.getInstance().updateBkpOverviewForDeletedFiles(cloud.getCloudId(),
								device.getDeviceUUID(), filesizeInKB);
						logger.debug("......completed updating deleted.....");
					}

				}
				logger.debug(fileInfo.getUserName() + "...deleting file......" + fileInfo.getFileName());
				// In this branch the temp-db entry is removed whatever the status code, after any
				// storage release above.
				utilService.removeBackupFromTempDb(cloud, backupFile.getBackupId(),true);
			}
		} 
		else 
		{
			if (isFileUploaded) 
			{
				logger.debug(fileInfo.getId() + "update maindb2....." + device.getDestCollection());
				logger.debug("...chunks info...." + backupFile.getChunkFiles());
				// update chunks to main db
				try
				{
					// old files have no pg compressed size, so nothing is reduced for them
					if(!fileInfo.isReducePGSize())
					{
						logger.debug("Its old file so no need to reduse pgCompressed Size..........");
						fileStatusElement.setPgFileSize(0);
					}

					// Saves the collected chunks and adjusts storage with the uploaded and pg KB
					// totals; the temp-db entry is removed only after this call returns, so an
					// exception here leaves that entry in place.
					utilService.saveChunksAndUpdateStorageForBackup(cloud, backupFile, cloudName, userName, gatewayName,
							fileInfo.isFullBackup(),device,fileStatusElement.getUploadedFileSize(),fileStatusElement.getPgFileSize(), fileInfo);
					logger.debug("after update saveChunksAndUpdateStorageForBackup....");
					// remove from temp db
					logger.debug("update removeBackupFromTempDb.....");

					if(backupFile.getBackupId()!=null)
					{
						utilService.removeBackupFromTempDb(cloud, backupFile.getBackupId(),true);
					}

					logger.debug("after removeBackupFromTempDb.....");
				}
				catch(Exception e)
				{
					// Any exception while saving turns the result to false even though every chunk
					// was uploaded.
					isFileUploaded = false;
					logger.debug(" trying to remove from tmp table....."+e);
					logger.error(" trying to remove from tmp table.....");
				}
			} 
			else 
			{
				logger.error("Unable to upload file ....");
			}
		}
		logger.debug("after upload....." + isFileUploaded);
		return isFileUploaded;
	}

	/**
	 * Uploads every chunk of one file and reports the outcome on the returned element: status, a
	 * code for missing chunks, and the uploaded and pg size totals in KB. The two size parameters
	 * only seed those totals. Chunks already in the uploaded map are reused without upload, and
	 * for incremental, non-rebackup files chunks whose MD5 is already stored are referenced
	 * instead of uploaded. The loop stops at the first failed upload.
	 */
	private FileStatusElement uploadAllChunksToCloud(String cloudName, String userName, FileInfo fileInfo,
				String gatewayName, String chunkFilePath, BackupFile backupFile, Cloud cloudTemp, RateLimiter rateLimiter,
				Device device, long pgFileSize, long uploadedFileSize) 
	{

		// Index 0 holds the chunk size and index 1 the pft size; the comparisons below treat both
		// as MB by multiplying by 1024*1024.
		int[] chunkDetails = new int[2];
		Cloud cloud = cloudTemp;
		User user = utilService.getUserInfoByName(1, userName);
		
		// An unknown user name is added in lower case to the blacklist set in MemoryStore, and a
		// new default FileStatusElement is returned without reading any chunk.
		if(user==null)
		{
			Set<String> blackUsersList = new HashSet<String>();
			Object storedBlackList = MemoryStore.get(BLACK_LIST_USERS);
			if(storedBlackList!=null)
			{
				blackUsersList = (Set<String>)storedBlackList;
			}
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......user is not found so mark as blacklisted ..."+userName);
			
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList, 240000L);
			return new FileStatusElement();
		}
		BackupPolicy backupPolicy = utilService.getBackupPolicy(1, user.getPolicyName());
		String dedupVal = getDedupValue(backupPolicy);
		// Chunk-by-chunk upload runs only when the encryption property is exactly "true"; any
		// other value takes the merge-and-upload branch at the end.
		if (!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueEncryptionEnabled()) && "true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) 
		{

			logger.debug(chunkFilePath + "...Inside uploadallchunkstocloud ....... " + fileInfo.getBatchId() + "....."
					+ backupFile.getBackupId());
			if (backupPolicy != null) 
			{
				int chunkSize = backupPolicy.getFileChunkableSize();
				int pftSize = backupPolicy.getPftSize();
				chunkDetails[0] = chunkSize;
				chunkDetails[1] = pftSize;
			}
			else
			{
				//if backup polciy is empty so set detault sizes
				logger.debug("User backup mapping policy is empty so set default values........so set deafilt chunk size 4 and ptf size as 4");
				chunkDetails[0] = 4;
				chunkDetails[1] = 4;
			}
			
			logger.debug(fileInfo.getSize() + "..chunk info ..... " + chunkDetails[1]);
			logger.debug(fileInfo.getChunkFiles().size() + "..chunk info1 ..... " + chunkDetails[1]);

			String largeFilePath = "";
			
			// Re-splitting applies to a single-chunk file larger than both the pft size and 20 MB,
			// or to a zero-size file; e.g. with pft 4, a 30 MB file in one chunk qualifies and a
			// 10 MB one does not. Element 0 of the chunk list is read, so the list must not be
			// empty here.
			if (((fileInfo.getSize() > chunkDetails[1] * 1024 * 1024) && (fileInfo.getChunkFiles().size() == 1) 
				&& (fileInfo.getSize() > 20*1024*1024))|| (fileInfo.getSize()==0)) 
			{
				// A name with more than one dot loses its trailing ".<id>" to give the name on
				// disk; e.g. "part.abc.123" becomes "part.abc", while "abc.123" with one dot is
				// kept whole.
				int occuranceTemp = StringUtils.countMatches(fileInfo.getChunkFiles().get(0), ".");
				String fileNameExcludeIdTemp = fileInfo.getChunkFiles().get(0);
				if (occuranceTemp > 1) 
				{
					fileNameExcludeIdTemp = fileInfo.getChunkFiles().get(0).substring(0,
							fileInfo.getChunkFiles().get(0).lastIndexOf('.'));
				}
				logger.debug(new File(chunkFilePath + "/" + fileNameExcludeIdTemp).length()
						+ "..........size........." + (chunkDetails[0] * 1024 * 1024) + "......" + fileInfo.getSize());
				// The file is split only when it is larger on disk than the chunk size; a missing
				// file has length 0 and is never split.
				if (new File(chunkFilePath + "/" + fileNameExcludeIdTemp).length() > (chunkDetails[0] * 1024 * 1024)) 
				{
					logger.debug(" largefile .... so split and upload...........");
					// largeFilePath ends up built from the last name in the list, which is the
					// only one when this branch is reached.
					for (String fileName : fileInfo.getChunkFiles()) 
					{
						logger.debug(fileInfo.getId() + "Cloud upload  FILE started ..... " + fileName);

						int occurance = StringUtils.countMatches(fileName, ".");
						String fileNameExcludeId = fileName;
						if (occurance > 1) 
						{
							fileNameExcludeId = fileName.substring(0, fileName.lastIndexOf('.'));
						}
						largeFilePath = chunkFilePath + "/" + fileNameExcludeId;
						logger.debug("large file path>>>" + largeFilePath);
					}

					List<String> chunks = new ArrayList<String>();

					
					try 
					{
						// Each value in the returned map names a piece written into the chunk
						// folder; the backup id is appended to it, e.g. piece "p1" for backup id X
						// becomes "p1.X".
						Map<String, String> chunkMap = FileUtils.splitAndWrite(chunkDetails, largeFilePath,
								chunkFilePath + "/", userName);

						for (Map.Entry<String, String> entry : chunkMap.entrySet()) 
						{

							File file = new File(chunkFilePath + "/" + entry.getValue());
							logger.debug(
									entry.getKey() + " .........after chunk.with chunkDetails........... "
									+ entry.getValue() + "....." + file.exists());
							chunks.add(entry.getValue() + "." + backupFile.getBackupId().toString());
						}
					} 
					catch (Exception e) 
					{
						logger.error("exception .." + e.getMessage());
						logger.error("exception .." + e);
					}

					// The sorted names replace the chunk list only when the split produced some,
					// so upload order follows the sorted names.
					Collections.sort(chunks);
					if (!CollectionUtils.isEmpty(chunks)) 
					{
						fileInfo.setChunkFiles(new ArrayList<String>());
						fileInfo.setChunkFiles(chunks);
					}
				}
			}
			FileStatusElement fileStatusElement = new FileStatusElement();
			// Chunks finished in an earlier attempt come from the FileInfo's uploaded map so a
			// resumed upload skips them; every chunk reused or uploaded below is added to this
			// same map.
			Map<String, ChunkFile> uploadedFiles = fileInfo.getUploadedChunks();
			if (CollectionUtils.isEmpty(uploadedFiles)) 
			{
				uploadedFiles = new HashMap<String, ChunkFile>();
			}
			for (String fileName : fileInfo.getChunkFiles()) 
			{
				// The flag is read before every chunk, so clearing it ends the file with a failed
				// status, and chunks done so far remain in the uploaded map.
				boolean isJobRunning = true;
				if(MemoryStore.get(IS_JOB_RUNNING)!=null)
				{
					isJobRunning = (Boolean)MemoryStore.get(IS_JOB_RUNNING);
				}
				logger.debug("........Is tomcat job running........."+isJobRunning);
				if(!isJobRunning)
				{
					logger.error("..Tomcat job is going to be stopped.. so stopping upload ....");
					fileStatusElement.setUploadStatus(false);
					return fileStatusElement;
				}

				logger.debug(fileInfo.getId() + "....inside Cloud upload  FILE started ..... " + fileName
						+ "..uploadedFiles.size().." + uploadedFiles.size());

				// Keys in the uploaded-chunks map use '_' where the chunk name has '.', so
				// "abc.123" is stored as "abc_123". uploadFileToCloud must build keys the same way, or
				// resumed uploads will not recognise finished chunks.
				String chunkNameInFileInfo = fileName.replaceAll("\\.", "_");
				if (!CollectionUtils.isEmpty(uploadedFiles) && uploadedFiles.keySet().contains(chunkNameInFileInfo)) 
				{
					logger.debug("fileName present in uploaded files list so skip...." + chunkNameInFileInfo
							+ "..uploadedFiles.size().." + uploadedFiles.size());
					// A chunk taken from the uploaded map adds its stored ChunkFile to the
					// BackupFile but nothing to the size totals.
					backupFile.getChunkFiles().add(uploadedFiles.get(chunkNameInFileInfo));
					fileStatusElement.setUploadStatus(true);
					continue;
				}


				
				// The status is reset for each chunk, so after the loop it reflects the last chunk
				// handled.
				fileStatusElement.setUploadStatus(false);
				int occurance = StringUtils.countMatches(fileName, ".");
				// A name with no dot is the MD5 itself and gets ".<backupId>" appended, e.g. "abc"
				// becomes "abc.<id>", while the name used on disk stays "abc".
				String md5 = getMd5FromFileName(fileName, occurance);
				String fileNameExcludeId = fileName;
				if (occurance > 1) 
				{
					fileNameExcludeId = fileName.substring(0, fileName.lastIndexOf('.'));
				} 
				else if (occurance == 0) 
				{
					fileName = fileName + "." + backupFile.getBackupId().toString();
				}

				File file = new File(chunkFilePath + "/" + fileNameExcludeId);
				
				//if file is not available with transition id, search chunk with old name
				if (!file.exists()) 
				{
					// chunks in files system with id but in metadb without id in
					// chunk name, so search with file name is best alternative
					File dir = new File(chunkFilePath);
					// The fallback takes the first file in the chunk folder whose name starts with
					// the bare name and renames it to the expected name. The existence check
					// below then sees it.
					String[] files = dir.list(new PrefixFileFilter(fileNameExcludeId));
					// A missing folder makes list return null, which isNotEmpty treats as empty;
					// with several matches only the first is used, and list gives no order
					// guarantee.
					if (ArrayUtils.isNotEmpty(files)) 
					{
						File fileDup = new File(chunkFilePath + "/" + files[0]);
						if (!file.exists()) 
						{
							fileDup.renameTo(file);
						}
					}
				}
				// A chunk still missing after the prefix fallback ends the file as already moved
				// only when the file is not a rebackup and its image is stored in the cloud;
				// otherwise the later missing-file check handles it.
				if (!file.exists()) 
				{
					logger.debug("....file does not exist..... ");
					BackUpImage backUpImage = utilService.getBackupImageFile(1,
							fileInfo.getId(), device);
					//when rebakcup, the previous files available in cloud, hence it wont allow even if we change the transition_id
					//so allow in case of rebackup files.
					if((!fileInfo.isRebackupFile()) && (backUpImage!=null && "CLOUD".equals(backUpImage.getStoragePlace()))) 
					{
						logger.debug(" File is already moved to cloud........ " + fileInfo.getId());
						fileStatusElement.setUploadStatus(true);
						fileStatusElement.setUploadStatuscode(HTTP_FILE_ALREADY_MOVED);
						return fileStatusElement;
					}

				}
				logger.debug(md5 + ".....Cloud upload  FILE started after changed filename ..... " + fileName);
				long fileSize = file.length();
				// pgFileSize adds each chunk's size in whole KB, truncated: 1500 bytes adds 1. The
				// parameter is a local copy, so the total reaches the caller only through the
				// element set after the loop.
				pgFileSize = pgFileSize + (fileSize/1024);
				logger.debug(pgFileSize + ".....uploadedFileSize before...." + fileStatusElement.getUploadedFileSize());
				logger.debug(".....uploadedFileSize after...." + fileStatusElement.getUploadedFileSize());
				// The MD5 lookup runs only for non-rebackup files; it first matches the user name
				// as given and, on a miss, repeats the lookup ignoring case.
				if (!fileInfo.isRebackupFile()) 
				{
					// Check Chunk Exist or Not in chunkDetails
					ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1,
							md5, dedupVal, userName, true,false);
					if(chunkDetail == null) 
					{
						logger.debug("................chunk detail is empty for userName "+userName+" so search with userName case insesitive...........");
						chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5, dedupVal, userName, true,true);
					}

					/****If chunkDetail exist into ChunkDetail in this case: chunkDetail present from previous backup***/
					if (chunkDetail != null && !fileInfo.isFullBackup()) 
					{
						
						logger.debug("Chunk alreadyexists............");
						File cFile = new File(chunkFilePath + "/" + fileNameExcludeId);
						long fileSize1 = cFile.length();
						// update chunk object for bkp file
						ChunkFile chunkFile = new ChunkFile();
						chunkFile.setFileName(fileName);
						chunkFile.setMd5(md5);
						chunkFile.setfSPath(chunkDetail.getCloudStoragePath());
						chunkFile.setFileId(fileName);
						chunkFile.setSize(fileSize1);
						chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
						chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
						backupFile.getChunkFiles().add(chunkFile);
						// mark chunk as file uploaded
						fileStatusElement.setUploadStatus(true);

						// add to uploaded chunks which is uploaded list of
						// file
						uploadedFiles.put(chunkNameInFileInfo.replaceAll("\\.", "_"), chunkFile);
					}
					
					//if chunk is already available then don't check for chunkFile
					//when chunk is not found then only, call upload chunk to cloud method
					if (chunkDetail != null && !fileInfo.isFullBackup()) 
					{
						// For each reused chunk the reference count is increased and the uploaded
						// map is saved before moving on, so a resumed attempt finds the chunk in
						// the map and skips it.
						updateRefChunks(userName, cloud, dedupVal, md5, chunkDetail);
						logger.debug(" chunkDetail already exists.... ");
						updateUploadedChunks(cloud.getCloudName(), uploadedFiles, fileInfo);
						continue;
					}
				}
				// added to check weather used moved the file after
				// upload
				if (!file.exists()) 
				{
					logger.error("File not present in the local mnt");

					// A missing upload root means the storage is not mounted, so the file fails
					// instead of being cleaned up as deleted.
					File mntPath = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName));

					boolean isMountPointAvailable = false;
					try
					{
						if(mntPath.exists())
						{
							isMountPointAvailable = true;
						}
					}
					catch(Exception e)
					{
						logger.error(".......unable to check mount point..... ");
					}

					if(!isMountPointAvailable)
					{
						logger.error(".../acmecorp unmounted..............");
						fileStatusElement.setUploadStatus(false);
						return fileStatusElement;
					}
					//if any chunks not found, hard clean the file from the bkpimage table
				    if(PCHelperConstant.getPropertyFileValueDeleteBkptblWhenChunksNotFound())
				    {
						logger.debug("....file does not exist..... ");
						BackUpImage backUpImage = utilService.getBackupImageFile(1,
								fileInfo.getId(), device);
						// Storage is released using the size stored on the backup image, and then
						// the file's backup files and DB entries are deleted.
						if((!fileInfo.isRebackupFile()) && (backUpImage!=null && !"CLOUD".equals(backUpImage.getStoragePlace())))
						{
							long filesizeInKB =backUpImage.getSize();
							logger.debug(fileStatusElement.getUploadStatuscode() + "...DELETE...... "+ filesizeInKB + "...." + fileInfo.getUserName());
							OneDriveUtil.getInstance().updateBkpOverviewForDeletedFiles(cloud.getCloudId(),
									device.getDeviceUUID(), filesizeInKB);
							deleteFilesAndDbEntries(cloudName, userName, fileInfo, device);
						}
				    }
					// Status true with this code sends the caller to its cleanup branch rather
					// than its failure branch.
					fileStatusElement.setUploadStatuscode(HTTP_FILE_NOT_PRESENT_LOCALLY);
					fileStatusElement.setUploadStatus(true);
					return fileStatusElement;
				}

				logger.debug("Cloud upload  file.length() started.... " + file.length());
				logger.debug("uploadAllChunksToCloud inside fileInfo.getServerBackupJobId()  ..... "
						+ fileInfo.getServerBackupJobId());
				// The cloud record is read again before each upload, so the upload uses the record
				// as currently stored.
				cloud = utilService.getCloud(cloud.getCloudId());
				fileStatusElement = checkNThrottleAndUploadChunkFileToCloud(cloudName, userName, fileInfo, gatewayName,
						backupFile, fileName, file, fileSize, cloud, rateLimiter, dedupVal, chunkNameInFileInfo, uploadedFiles);
				// Only chunks actually sent add to the uploaded KB total and the job's cloud
				// bytes; a chunk the cloud reports as already existing adds nothing.
				if(fileStatusElement.isUploadStatus() && !fileStatusElement.isChunkAlreadyExist())
				{
					logger.debug("..........................Cloud size before..........."+uploadedFileSize);
					uploadedFileSize = uploadedFileSize + (file.length()/1024);
					logger.debug("..........................Cloud size after..........."+uploadedFileSize);
					updateCloudStorageConsumed(fileInfo, file.length());
				}

				// The first failed chunk ends the file; chunks uploaded before it remain in the
				// uploaded map for the next attempt.
				if (!fileStatusElement.isUploadStatus()) 
				{
					logger.error("file upload to cloud exception so return false");
					return fileStatusElement;
				}
			}
			// Once the last chunk succeeds, the large file that was split is deleted; only that
			// file is removed here.
			if (fileStatusElement.isUploadStatus()){
				logger.debug("File uploaded successfully in blob.withut........"+backupFile.getBackupId().toString());
				if (!StringUtils.isEmpty(largeFilePath)) 
				{
					File file = new File(largeFilePath);
					if (file.exists()) 
					{
						file.delete();
					}
				}
			}
			// The totals are set only on this path; an early return carries whatever the element
			// already held.
			fileStatusElement.setUploadedFileSize(uploadedFileSize);
			fileStatusElement.setPgFileSize(pgFileSize);
			return fileStatusElement;
		}
		else
		{
			// Without encryption the chunks are merged into <upload
			// path><deviceUUID>/merge/<fileName> and sent in one call with an empty uploaded map,
			// so there is no per-chunk resume or MD5 lookup.
			String filePath = mergeAllChunksAndCreateSingleFile(fileInfo, chunkFilePath,cloudName);
			File file = new File(filePath);
			logger.debug("Cloud upload  FILE started inside no encryption..... " + file.getName());
			logger.debug("Cloud upload  file.length() started inside no encryption..... " + file.length());
			long fileSize = file.length();
			FileStatusElement fileStatusElement = new FileStatusElement();
			// This preset size is replaced when the upload call returns its own element.
			fileStatusElement.setUploadedFileSize(fileSize);
			try 
			{
				fileStatusElement = checkNThrottleAndUploadChunkFileToCloud(cloudName, userName, fileInfo, gatewayName,
						backupFile, file.getName(), file, fileSize, cloud, rateLimiter, dedupVal, file.getName(), new HashMap<String, ChunkFile>());
			}catch(Exception e){
				logger.trace(""+e);
				logger.error("...error while uploading....."+e.getMessage());
			}
			if(fileStatusElement.isUploadStatus())
			{
				updateCloudStorageConsumed(fileInfo, file.length());
			}
			return fileStatusElement;
		}
	}

	/**
	 * Increases a reused chunk's reference count. On an optimistic-lock conflict it reloads the
	 * chunk detail by MD5 and retries, sleeping 2 seconds before each try, for up to five tries,
	 * then returns without raising; e.g. three failed retries and a success take four sleeps, 8
	 * seconds. A chunk detail that cannot be found counts as a failed try.
	 */
	private void updateRefChunks(String userName, Cloud cloud, String dedupVal, String md5, ChunkDetail chunkDetail) {
		try 
		{
			int refCount = chunkDetail.getRefCount() + 1;
			chunkDetail.setRefCount(refCount);
			externalStorageBackupFileDao.saveChunkDetail(cloud.getCloudId(), chunkDetail);
			logger.debug(refCount + " Chunk updated succcessfully  .........." + chunkDetail.getCloudChunkName());
		}catch(OptimisticLockingFailureException e){
			logger.trace(""+e);
			logger.error("Exception while updating ref chunks :"+e);
			// retry the ref count update with a freshly loaded chunk detail
			int maxTries=5; 
			int count=0;
			for(;;) 
			{ 
				try{ 
					/* many connections are forming to mongo db * so added sleep to close exisitng
					 * connection and for next round get new connection from the pool 
					 */ 
					Thread.sleep(2000);
					logger.debug(" retry chunk update ..............."+md5);
					ChunkDetail chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5(1,
							md5, dedupVal, userName, true,false); 
					if(chunkDetailObj == null) 
					{ logger.debug("................chunk detail is empty for userName "+userName+" so search with userName case insesitive...........");
						chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5(1,
								md5, dedupVal, userName, true,true);
					} 
					int refCount = chunkDetailObj.getRefCount() + 1;
					chunkDetailObj.setRefCount(refCount); 
					externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
					return;
				}catch(Exception ex){
					logger.trace(""+ex);
					logger.error(" ex ..."+ex.getMessage());
					count++;
					if(count==maxTries){ 
						return; 
					} 
				}
			} 
		}
	}

	/**
	 * Deletes the file's backup files and DB entries through utilService; any exception is logged
	 * and not rethrown, so the caller still reports the chunk as missing.
	 */
	private void deleteFilesAndDbEntries(String cloudName, String userName, FileInfo fileInfo, Device device) 
	{
		try
		{
			utilService.deleteBackupFiles(1,cloudName, userName, fileInfo.getId(),
					fileInfo.getDedupBackupId(), device);
		}catch(Exception e){
			logger.debug("Exception :"+e);
			logger.error("Exception :"+e.getMessage());
		}
	}

	/**
	 * Returns the merged file's path; FileUtils.merge writes the listed chunks from the chunk
	 * folder into it, and the file name comes from the FileInfo.
	 */
	private String mergeAllChunksAndCreateSingleFile(FileInfo fileInfo, String chunkFilePath,String cloudName) 
	{
		logger.debug("inside merge into a single file............");
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) 
				+ fileInfo.getDeviceUUID();
		String destinationPath = deviceTempPath + 
				GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "merge" + 
				GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileInfo.getFileName();
		FileUtils.merge(fileInfo.getChunkFiles(), chunkFilePath, destinationPath);
		return destinationPath;
	}

	/**
	 * Wraps uploadFileToCloud so that an exception becomes a returned element; if the call throws,
	 * a new default FileStatusElement is returned, and the caller reads its status as the upload
	 * result.
	 */
	private FileStatusElement checkNThrottleAndUploadChunkFileToCloud(String cloudName, String userName,
				FileInfo fileInfo, String gatewayName, BackupFile backupFile, String fileName, File file, long fileSize,
				Cloud cloud, RateLimiter rateLimiter, String dedupType, String chunkName, Map<String, ChunkFile> uploadedFiles) 
	{
		FileStatusElement fileStatusElement = new FileStatusElement();
		try 
		{
			fileStatusElement = uploadFileToCloud(cloudName, userName, file, fileInfo.getDeviceUUID(), backupFile,
					gatewayName, false, fileName, cloud,fileInfo.getBatchId(),rateLimiter,dedupType,fileInfo.isFullBackup(),fileInfo.isRebackupFile(),fileInfo.getGatewayName(),chunkName,uploadedFiles,fileInfo);
			logger.debug("......................"+fileStatusElement.isChunkAlreadyExist());
		} 
		catch (Exception e) 
		{
			logger.trace(""+e);
			logger.error("Exception While Checking Throttle and Uploading Chunk File to Cloud :" + e.getMessage());
			logger.debug(" UNABLE TO UPLOAD FILES ..... " + file.getName());
		}
		return fileStatusElement;
	}

	/**
	 * The backupFile parameter is the BackupFile being built, and localFileInfo is the queued
	 * FileInfo. On success the chunk is recorded in both. On failure the references of chunks
	 * already recorded for this BackupFile are released.
	 */
	private FileStatusElement uploadFileToCloud(String cloudName,String userName, File file, String deviceUUID, BackupFile backupFile,
			String gatewayName, boolean nonChunkable, String fileName, Cloud cloud,String batchId, RateLimiter rateLimiter,String dedupType,
			boolean isFullBackup, boolean isRebackupFile,String gateWayName, String chunkName, Map<String, ChunkFile> uploadedFiles, 
			FileInfo localFileInfo) throws BaseException 
	{		
		FileStatusElement fileStatusElement;

		// The staging folder is <mount point><cloudName>/upload/<deviceUUID>/, with "<batchId>/"
		// added when a batch id is set.
		String pathname =  PCHelperConstant.getPropertyFileValueParacloudMountPoint() + cloudName  
				+ "/upload/" + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		if(!StringUtils.isEmpty(batchId))
		{
			pathname = pathname + batchId + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		}

		createFolders(pathname);

		String encryptedFileName = fileName;
		File encryptedFile;

		if (!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueEncryptionEnabled())
				&& "true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) 
		{
			// The encrypted copy is written to the staging encrypted folder under the chunk's
			// name; it is deleted at the end of this method whether or not the upload succeeded.
			encryptedFile = new File(pathname + "encrypted/" + encryptedFileName);
			String saltKey = utilService.getEncryptionKey(1, BACKUP);
			encryptedFile = fileEncryptionService.encrypt(saltKey, userName, file, encryptedFile);

			logger.debug("after Encryption........^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

		} 
		else 
		{
			encryptedFile = file;
			logger.debug("fileName...." + encryptedFile.getName());
		}

		// fileSize is the encrypted size in whole KB and drives the storage update; the MD5 and
		// byte length put on the ChunkFile come from the unencrypted chunk.
		long fileSize = 0;
		if (encryptedFile.exists()) 
		{
			fileSize = encryptedFile.length()/1024;

			logger.debug(".........Encrypted file size........."+fileSize);
		}

		String containerName = checkPreConditionForCreateContainer(userName, cloud);

		logger.debug(" Calling cloudsupportservice .........."+containerName);

		// getLastStoragePath gives the storage path of the newest chunk already recorded for this
		// file, and it re-sorts the BackupFile's chunk list newest first.
		String lastStoragePathForSameFile ="";
		lastStoragePathForSameFile = getLastStoragePath(backupFile, lastStoragePathForSameFile);
		String fileMd5 = "";
		long fileLength = 0;
		if(file.exists())
		{
			 fileMd5 = MD5Generator.generateMD5OfFile(file);
			 fileLength = file.length();
		}
		fileStatusElement = cloudSupportService.uploadToCloud(cloud, containerName, encryptedFile, userName, nonChunkable,
				lastStoragePathForSameFile, rateLimiter, backupFile, gatewayName);

		logger.debug(" end of uploading using  cloudsupportservice .........."+fileStatusElement.isUploadStatus());
		
		if (fileStatusElement.isUploadStatus()) 
		{
			try 
			{
				logger.debug(backupFile.getId() + ">>>>>>>>>>>>>>>> BEFORE ...." + encryptedFileName);

				// The cloud name is the MD5 of the chunk name with the backup id and any "_"
				// suffix removed, Base64 encoded, shortened by two characters and with '/' turned
				// into '_'; fSPath gets the same encoding of the full encrypted file name.
				String encodedNameInCloud = convertStringTOBase64(removeIdFromChunkName(backupFile.getId(),encryptedFile)).replaceAll("/", "_");
				String encodedFileName = convertStringTOBase64(encryptedFile.getName()).replaceAll("/", "_");

				logger.debug(">>>>>>>>>>>>>>> Before .... " + encryptedFileName);
				// remove _ followed by some chars like_a if file
				// name contains asc/desc order.
				if (encryptedFileName.contains("_") && encryptedFileName.contains(".")) 
				{
					// The text from the last '_' up to the last '.' is removed wherever it occurs,
					// e.g. "abc_a.123" becomes "abc.123"; when the last '_' comes after the last
					// '.', substring throws and the catch below sets the status to false.
					String unwantedChar = encryptedFileName.substring(encryptedFileName.lastIndexOf("_"),
							encryptedFileName.lastIndexOf("."));
					if (!StringUtils.isEmpty(unwantedChar)) 
					{
						encryptedFileName = encryptedFileName.replace(unwantedChar, "");
					}
				}
				logger.debug(">>>>>>>>>>>>>>> After .... " + encryptedFileName);
				ChunkFile chunkFile = new ChunkFile();
				chunkFile.setFileName(encryptedFileName);
				chunkFile.setEncodedName(encodedNameInCloud);
				chunkFile.setfSPath(encodedFileName);
				chunkFile.setFileId(fileStatusElement.getFileId());
				
					// set size and md5 for uploaded chunks
					chunkFile.setGatewayName(gateWayName);
					if (fileStatusElement.isUploadStatus()) {
						chunkFile.setMd5(fileMd5);
						chunkFile.setSize(fileLength);
					}
				chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
				chunkFile.setCloudStoragePath(fileStatusElement.getCloudStoragePath());

				// Properties are copied by name into the domain ChunkFile used for reference
				// counting; for a Google Drive cloud its file name is replaced by the cloud file
				// id.
				com.zallavia.pcbd.domain.ChunkFile chunkFileRef = new com.zallavia.pcbd.domain.ChunkFile();
				BeanUtils.copyProperties(chunkFile, chunkFileRef);

				//for Google Drive the cloud file id is used as the chunk file name

				boolean isGDEnabled = isGDEnabled(cloud.getCloudCustomisableDetails());
				if(isGDEnabled)
				{
					chunkFileRef.setFileName(fileStatusElement.getFileId());
				}
				boolean isJobRunning = true;
				if(MemoryStore.get(IS_JOB_RUNNING)!=null)
				{
					isJobRunning = (Boolean)MemoryStore.get(IS_JOB_RUNNING);
				}
				logger.debug("........Is job running........."+isJobRunning);
				// If the job flag was cleared during the upload, nothing is recorded: no
				// reference, no uploaded-map entry and no ChunkFile on the BackupFile, while the
				// returned status stays true.
				if(isJobRunning)
				{
					// The reference is written before the uploaded map, so a chunk is marked done
					// only after its reference has been updated.
					updateRefChunks(chunkFileRef, backupFile.getId(), externalStorageBackupFileDao, containerName,
						dedupType, userName,isFullBackup,isRebackupFile,deviceUUID, cloud,fileSize, gateWayName);
					uploadedFiles.put(chunkName.replaceAll("\\.", "_"), chunkFile);
					logger.debug("........updateRefChunks.....is completed ....");

					// A chunk the cloud already had adds 0 KB; otherwise its encrypted KB size is
					// added both to the stored size and to the FileInfo's running total.
					long sizeInCloud = localFileInfo.getStorageUtilizedInCloud();

					//if chunk already exist update fileSize as 0, else we will get chunk from reference
					if(fileStatusElement.isChunkAlreadyExist())
					{
						fileSize = 0;
					}
					updateUploadedChunksAndSize(cloud,uploadedFiles,localFileInfo,deviceUUID,fileSize);
					logger.debug("........updateUploadedChunksAndSize is completed.........");

					backupFile.getChunkFiles().add(chunkFile);
					sizeInCloud = sizeInCloud + fileSize;
					localFileInfo.setStorageUtilizedInCloud(sizeInCloud);
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				logger.error((" JSON EXEPTION " + e));
				fileStatusElement.setUploadStatus(false);
			}
		} else {
			//if upload failed, release the chunk refs of the chunks already recorded for this file
			if (!CollectionUtils.isEmpty(backupFile.getChunkFiles())) 
			{
				// Every chunk recorded for this BackupFile, reused or uploaded, has its reference
				// released through updateChunksRefForFailedChunks.
				for (ChunkFile chunk : backupFile.getChunkFiles()) 
				{
					com.zallavia.pcbd.domain.ChunkFile chunkFileRef = new com.zallavia.pcbd.domain.ChunkFile();
					BeanUtils.copyProperties(chunk, chunkFileRef);
					updateChunksRefForFailedChunks(chunkFileRef, externalStorageBackupFileDao, containerName, dedupType,
							userName,isFullBackup,isRebackupFile,deviceUUID);
				}
			}
		}
		if (encryptedFile.exists()) 
		{
			logger.debug(encryptedFile.getName() + " Delete encryptedFile using delete method  ........  "+encryptedFile.getPath());
			encryptedFile.delete();
		}
		return fileStatusElement;
	}

	/**
	 * Removes ".<backupId>" and then everything from the first '_' onward; e.g. with id X,
	 * "abc_1.X" becomes "abc_1" and then "abc". Any exception is logged and the name as processed
	 * so far is returned.
	 */
	private String removeIdFromChunkName(String bkpFileId, File encryptedFile) 
	{
		String encryptedFileName = encryptedFile.getName();
		try 
		{
			logger.debug(encryptedFileName + ">>>>>>>>>>>>>>> BEFORE...." + encryptedFileName);

			if (encryptedFileName.contains("." + bkpFileId)) 
			{
				encryptedFileName = encryptedFileName.replaceAll("." + bkpFileId, "");
			}
			logger.debug(encryptedFileName);

			if (encryptedFileName.contains("_")) 
			{
				encryptedFileName = encryptedFileName.substring(0, encryptedFileName.indexOf("_"));
			}
		} catch (Exception e) 
		{
			logger.error("error in Encoding the chunk name " + encryptedFileName + e.getMessage());
			logger.trace(""+e);
		}
		return encryptedFileName;
	}

    /**
     * Returns true when any customisable detail is named "ODB Enabled", ignoring case; null
     * entries are skipped, but the list itself must not be null.
     */
    private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails)
    {
        boolean isODBEnabled = false;
        for(CloudCustomisableDetails license : licenseDetails)
        {
            if(license!=null && "ODB Enabled".equalsIgnoreCase(license.getName()))
            {
            	isODBEnabled = true;
            	break;
            }
        }
        return isODBEnabled;
    }
    
    /**
     * Returns true when any customisable detail is named "Google Drive Enabled", ignoring case;
     * null entries are skipped, and a null list throws.
     */
    private boolean isGDEnabled(List<CloudCustomisableDetails> licenseDetails)
    {
        boolean isGDEnabled = false;
        for(CloudCustomisableDetails license : licenseDetails)
        {
            if(license!=null && "Google Drive Enabled".equalsIgnoreCase(license.getName()))
            {
            	isGDEnabled = true;
            	break;
            }
        }
        return isGDEnabled;
    }

	/**
	 * Returns the policy's dedup value, or null when there is no policy; the null is then passed
	 * to the chunk lookups as is.
	 */
	private String getDedupValue(BackupPolicy backupPolicy) 
	{
		String dedupVal = null;
		if (backupPolicy != null) 
		{
			dedupVal = backupPolicy.getDedup();
		}
		return dedupVal;
	}


	/**
	 * Builds the container name from the user name. Names under three characters get a fixed
	 * suffix. With local storage, every character other than a letter, digit or comma becomes '-';
	 * otherwise spaces become '-' and ".", "@" and "_" become "-46", "-64" and "-95", e.g.
	 * "a.b@c_d" gives "a-46b-64c-95d". An empty or null name is returned unchanged.
	 */
	private String checkPreConditionForCreateContainer(String userName, Cloud cloud) 
	{

		String userNameTemp = userName;
		if (!StringUtils.isEmpty(userNameTemp))
		{
			if (userNameTemp.length() < 3) 
			{
				userNameTemp = userNameTemp + "-acmecorp";
			}

			boolean isLocalStorageEnabled = isLocalStorageEnabled(cloud);
			if(isLocalStorageEnabled)
			{
				//-64 making filepath exception in creating filepath inside gvfs folder at clould folder creation level
				userNameTemp = userNameTemp.replaceAll("[^A-Za-z0-9,]", "-");
				userNameTemp = userNameTemp.replaceAll(" ", "-");
			}
			else
			{
				userNameTemp = userNameTemp.replaceAll(" ", "-");
				userNameTemp = userNameTemp.replace(".","-46");
				userNameTemp = userNameTemp.replace("@","-64");
				userNameTemp = userNameTemp.replace("_","-95");
			}
			return userNameTemp;
		}
		return userNameTemp;
	}
	
    /**
     * True when any of the cloud's credentials has the cloud name "localStorage", ignoring case;
     * null entries are skipped.
     */
    private boolean isLocalStorageEnabled(Cloud cloud)
    {
        boolean isLocalStorageEnabled = false;
        for(CloudCredentials cc : cloud.getCloudCredentials())
        {
            if(cc!=null && "localStorage".equalsIgnoreCase(cc.getCloudName()))
            {
            	isLocalStorageEnabled = true;
            	break;
            }
        }
        return isLocalStorageEnabled;
    }

	/**
	 * Returns the MD5 digest of the name, Base64 encoded, with the last two characters cut; a
	 * 16-byte digest encodes to 24 characters ending in "==", so the result has 22 characters. A
	 * null name gives null.
	 */
	private String convertStringTOBase64(String name) 
	{
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
			logger.debug("encoded value for given file is " + base64EncodeString);
		}
		return base64EncodeString;
	}

	/**
	 * creates folders to store files in desired format.
	 *
	 * @param pathname
	 */
	public void createFolders(String pathname) 
	{
		// Both subfolders are made with mkdir, which creates only the last level, so the given
		// path must already exist; a failed mkdir is not reported.
		File encryptedDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ "encrypted");
		if (!encryptedDir.exists()) 
		{
			encryptedDir.mkdir();
		}
		File chunkDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk");
		if (!chunkDir.exists()) 
		{
			chunkDir.mkdir();
		}
	}

	/**
	 * Returns the cloud storage path of the most recently uploaded chunk recorded in the
	 * BackupFile, or the given default when none is recorded. As a side effect it sorts the
	 * BackupFile's own list newest first, e.g. timestamps 10, 30, 20 become 30, 20, 10.
	 */
	private String getLastStoragePath(BackupFile backupFile, String lastStoragePathForSameFile)
	{
		List<ChunkFile> files = backupFile.getChunkFiles();
		String lastStoragePathForSameFileTemp = lastStoragePathForSameFile;
		if (!CollectionUtils.isEmpty(files))
		{
			Collections.sort(files, new Comparator<ChunkFile>() 
			{

				@Override
				public int compare(ChunkFile c1, ChunkFile c2) 
				{
					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();
					if (t2 > t1)
						return 1;
					else if (t1 > t2)
						return -1;
					else
						return 0;
				}
			});
			ChunkFile chunkFile = files.get(0);
			lastStoragePathForSameFileTemp = chunkFile.getCloudStoragePath();
		}
		return lastStoragePathForSameFileTemp;
	}

	/**
	 * This method gets file details from the PG
	 *
	 * @param userName
	 * @param cloudName
	 * @param id
	 * @param sync
	 * @return
	 */
	@Override
	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync) {
		return fileDao.getFileFromPG(userName, cloudName, id, sync);
	}

	/**
	 * Takes the MD5 from a chunk name by dot count: with one dot, the part before it, or the part
	 * after it when the name starts with "part"; with no dot, the whole name; with more, the text
	 * between the first and last dot. A trailing "_..." is then cut, e.g. "abc_d.X" gives "abc",
	 * "part1.abc" gives "abc" and "p.abc.X" gives "abc".
	 */
	private static String getMd5FromFileName(String fileName, int occurance) {
		String md5 = "";
		if (occurance == 1 && !fileName.startsWith("part")) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance == 1 && fileName.startsWith("part")) {
			md5 = fileName.substring(fileName.lastIndexOf('.') + 1);
		} else if (occurance == 0) {
			md5 = fileName;
		} else if (occurance > 1) {
			md5 = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
		}
		if (StringUtils.isNotEmpty(md5) && md5.contains("_")) {
			md5 = md5.substring(0, md5.lastIndexOf("_"));
		}
		return md5;
	}

	/**
	 * When the FileInfo names a backup job, the job is loaded by device and job id, its cloud byte
	 * total is increased by the chunk's byte length, and it is saved through registerJob; the job
	 * id must be a valid ObjectId hex string.
	 */
	private void updateCloudStorageConsumed(FileInfo fileInfo, long fileSize) 
	{
		logger.debug("updateCloudStorageConsumed > fileSize > "+fileSize);
		if (!StringUtils.isEmpty(fileInfo.getServerBackupJobId())) 
		{
			ObjectId jobObjId = new ObjectId(
					fileInfo.getServerBackupJobId());

			DeviceBackupJob dbj = utilDao.getDeviceBackupJob(1, fileInfo.getDeviceUUID(), jobObjId);
			dbj.setBackupSizeOnCloudInBytes(dbj.getBackupSizeOnCloudInBytes()
					+ fileSize);
			utilDao.registerJob(dbj, 1);
			logger.debug("updateCloudStorageConsumed > fileSize > dbj.getBackupSizeOnCloudInKB() > UPDATED > "+dbj.getBackupSizeOnCloudInBytes());
		}
	}

	/**
	 * Force-deletes the file if it exists; an IOException is logged and not rethrown.
	 */
	private void deleteFileFromMnt(File file) 
	{
		try {
			if(file.exists()) {
				org.apache.commons.io.FileUtils.forceDelete(file);
			}
		} catch (IOException e) {
			logger.error("error in deleting file"+e.getMessage());
			logger.trace(""+e);
		}
	}
	
	/**
	 * This method updates the fileInfo for the cloudName and gatewayName
	 *
	 * @param cloudName
	 * @param gatewayName
	 * @param fileInfo
	 */
	@Override
	public void updateFileInfo(String cloudName, String gatewayName,
			FileInfo fileInfo) {
		fileDao.updateFileInfo(cloudName, gatewayName, fileInfo);
		
	}

	@Override
	public void moveFailedFilesToBkpQueue(String cloudName, FileInfo fileInfo) {
		fileDao.moveFailedFilesToBkpQueue(fileInfo, cloudName);
	}

	/**
	 * This method deletes the fileInfo for the backupID when moved to backup queue
	 */
	@Override
	public boolean deleteFileInfoFromReBackup(String cloudName,
			ObjectId backupId) {
		return backupFileDao.deleteBackupFileForIDFromReBackup(1, backupId);
	}

	@Override
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		return fileDao.restoreQueue(fileInfo, cloud);
	}

	@Override
	public List<FileInfo> getFilesForUpload(String cloudName) {
		return fileDao.getFilesForUpload(cloudName);
	}
	
	/**
	 * Saves the uploaded-chunk map on the queued file record; uploadAllChunksToCloud calls it
	 * after each reused chunk so that a resumed attempt skips that chunk.
	 */
	@Override
	public void updateUploadedChunks(String cloudName, Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo) 
	{
		logger.debug("Saving updateUploadedChunks in "+fileInfo.getId()+"....size is..."+uploadedFiles.size());
		fileDao.updateUploadedChunks(cloudName, uploadedFiles, fileInfo);
	}

	@Override
	public List<FileInfo> getFaileFilesForReUpload(String cloudName) {
		return fileDao.getFaileFilesForReUpload(cloudName);
	}

	@Override
	public boolean restoreFailedFiles(FileInfo fileInfo,
			Cloud cloud) {
		return fileDao.restoreFailedFiles(fileInfo, cloud);
	}

	/**
	 * Uses the same DAO method as restoreFailedFiles.
	 */
	@Override
	public boolean restoreSyncFailedFiles(FileInfo fileInfo,
			Cloud cloud) {
		return fileDao.restoreFailedFiles(fileInfo, cloud);
	}
	
	/**
	 * Saves the uploaded-chunk map together with a size to add to cloud storage; uploadFileToCloud
	 * passes the chunk's encrypted KB size, or 0 when the cloud already had the chunk.
	 */
	public void updateUploadedChunksAndSize(Cloud cloud, Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo,
			String deviceUUID, Long sizeInCloud) 
	{
		logger.debug("Inside ....updateUploadedChunksAndSize ");
		fileDao.updateUploadedChunksAndSize(cloud, sizeInCloud, fileInfo, uploadedFiles);
	}

	@Override
	public void removeSyncFile(int cloudId, String syncRevisionId, String consolidatedImageId) {
		fileDao.removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
	}
	
	@Override
	public void removeBackupFile(int cloudId, String backupId, String destCollection) {
		fileDao.removeBackupFile(cloudId, backupId, destCollection);
	}

	@Override
	public void saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId) {
		fileDao.saveFileInfoForODB(cloudName, userName, fileInfo, driveFileInfoId);
	}

	@Override
	public void removeFileInfoForAlreadyExists(String driveFileInfoId) {
		fileDao.removeFileInfoForAlreadyExists(driveFileInfoId);
	}

	/**
	 * Removes the temp record with the third argument true, the same call the upload path makes
	 * after a file is done.
	 */
	@Override
	public void removeBackupFromTempDb(Cloud cloud,ObjectId backupId) {
		utilService.removeBackupFromTempDb(cloud, backupId,true);
		logger.debug("after removeBackupFromTempDb....."+backupId);
	}
	
	@Override
	public BackUpImage getBkpFileByIdAndDevice(int cloudId,ObjectId backupId, Device device)
	{
		return backupFileDao.getBkpFileByIdAndDevice(cloudId, backupId, device);
	}
	
	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage,Device device) 
	{
		backupFileDao.saveImageToBackUp(cloudId, backUpImage, device);
	}
	/**
	 * Runs the drive folder check for every user of the cloud, using the drive login id when set
	 * and the email id otherwise; null users are skipped, each call gets a new empty folder map,
	 * and results are appended to the given builder, which is returned.
	 */
	@Override
	public StringBuilder checkOdbFolders(Cloud cloud, StringBuilder result) throws ClientProtocolException, IOException {
		
		List<User> usersList = utilDao.getAllUsers(cloud.getCloudId(), cloud.getCloudName());
		for(User user : usersList)
		{
			if(user != null)
			{
				String emailId = user.getEmailId();
				if(StringUtils.isNotEmpty(user.getOdbLoginId()))
				{
					emailId = user.getOdbLoginId();
				}
				Map<String, Long> foldersMap = new HashMap<String, Long>();
				cloudSupportService.checkOdbFolders(cloud, user.getUserName(), emailId, foldersMap, result);
			}
		}
		return result;
	}
}
