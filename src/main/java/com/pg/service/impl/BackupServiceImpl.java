/*
 * Records an uploaded client file as a revision entry for external storage and keeps chunk
 * reference counts and version counts in step with it. uploadExternalFileToBackUp converts the
 * path, loads existing versions and decides whether the file is unchanged, modified or new. An
 * unchanged file returns early; on a full backup its chunk list is reset and its chunk ref counts
 * are decremented first. A changed or new file may first prune old versions by policy
 * (getStorageUtilizedAfterRevisionChange, removeBackupImage). Then a new BackUpImage is built,
 * missing ancestor folder entries are created by walking the path upwards, and the entry is saved.
 * The three DAOs arrive only through setters and must be set before any call.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.OneDriveBackupPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.element.BackupElement;
import com.pg.element.FileUploadDetailsElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.constant.PCHelperConstant.REVISION_STATUS;
import com.pg.service.BackupService;
import com.pg.util.PathConversionHelper;
import com.pg.util.PathGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BackupServiceImpl implements BackupService {

	private static Logger logger = LoggerFactory.getLogger(BackupServiceImpl.class);

	private BackUpImageDao backUpImageDao;

	/**
	 * Prefix for the debug message logged when a file has no live earlier version and its whole
	 * size counts as storage used.
	 */
	private static final String GET_CURRENT_FILE_SIZE = " get current file size  ";
	
	private UserDao userDao;
	
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	/**
	 * Returns bkpId "ALREADY_EXISTS" for an unchanged file, or that file's existing id on a full
	 * backup. Otherwise it returns the new revision's id, the storage used in KB and the size
	 * change from the previous version. Any failure is rethrown as ParacloudBackupException: its
	 * own response code is kept, and any other exception gets 500.
	 */
	@Override
	public FileUploadDetailsElement uploadExternalFileToBackUp(int cloudId, String cloudName, BackupElement fileElement,
			Device device, String userUnderLegalHold, boolean isFullBackup) {
		logger.trace("Uploading file ");
		FileUploadDetailsElement fileUploadDetailsElement = new FileUploadDetailsElement();
		ObjectId id = null;
		String fileName = null;
		String newStatus = null;
		BackUpImage backUpImage = null;
		try {
			// The element's path is rewritten in place before the version lookup, so both the
			// query and the stored revision use the server form of the path.
			convertToServerPath(fileElement, device);
			fileName = fileElement.getFileName();
			logger.debug(" Before calling getVersions ........device id ..." + device.getId()+" PATH "+fileElement.getFileCompletePath()+" FILE NAME "+fileName);

			List<BackUpImage> backUpImagesList = backUpImageDao.getVersions(cloudId, cloudName, fileName,
					fileElement.getFileCompletePath(), device);
			logger.debug(" end of calling getVersions ...........");
			boolean lastRecordPresent = false;
			long prevVersionSize = 0;
			if (!CollectionUtils.isEmpty(backUpImagesList)) {
				logger.debug("...backup images size .... "+backUpImagesList.size()+"..."+backUpImagesList.get(0).getId());
				// Only the first returned version decides whether a live record exists. If it is
				// DELETED, the file is treated as newly ADDED even when later entries are live.
				backUpImage = backUpImagesList.get(0);
				if (backUpImage != null
						&& !backUpImage.getStatus().equalsIgnoreCase(REVISION_STATUS.DELETED.toString())) {
					logger.debug(backUpImage.getDevicePath() +" *&*&*&*file already present .............."+ backUpImage.getFileName());
					lastRecordPresent = true;
				}
				// prevVersionSize is the size of the first non-deleted entry in list order and
				// stays 0 when every entry is deleted. Example: [DELETED 10KB, ADDED 7KB] gives
				// prevVersionSize 7, yet lastRecordPresent stays false.
				for (BackUpImage bkp : backUpImagesList) {
					if (bkp != null && !bkp.getStatus().equalsIgnoreCase(REVISION_STATUS.DELETED.toString())) {
						prevVersionSize = bkp.getSize();
						break;
					}
				}
				logger.debug("................prevVersionSize......" + prevVersionSize);

			} else {
				logger.debug(" no versions present...............");
			}

			// True means the stored revision matches the incoming one: both are folders, or their
			// MD5 checksums are equal.
			boolean noChange = false;
			if (lastRecordPresent) {
				noChange = checkIfRevisionHasBeenModified(fileElement, backUpImage);
			}

			if (lastRecordPresent && noChange) {
				String alreadyExist = "ALREADY_EXISTS";
				id = backUpImage.getId();
					// On a full backup, an unchanged file keeps its id and record, but its chunk
					// list, storage place and server time are reset. The caller receives the real
					// id instead of ALREADY_EXISTS.
					if (isFullBackup){
						alreadyExist = id.toString();
		                List<ChunkFile> chunks = backUpImage.getChunkFiles();
		                
		                //decrease refcount while firing full backup again
		                
		                if(!chunks.isEmpty()){
			                for (ChunkFile chunk : chunks) {
		                		// The dedup value comes from the owning user's backup policy and
		                		// narrows the chunk lookup.
		                		String dedupVal = getDedupValue(backUpImage.getUserName());
		                		// The lookup first tries the exact user name. If nothing is found,
		                		// it repeats with the last flag set, which the log describes as a
		                		// case-insensitive match.
		                		ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, chunk.getMd5(),dedupVal, backUpImage.getUserName(), true,false);
		        				if(chunkDetail==null){
		        					logger.debug("................chunk detail is empty for userName "+backUpImage.getUserName()+" so search with userName case insesitive...........");
		        					chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, chunk.getMd5(),dedupVal, backUpImage.getUserName(), true,true);
		        				}
		        				if (chunkDetail != null) {
		        					// No retry happens here. An OptimisticLockingFailureException
		        					// from this save reaches the generic catch and becomes a 500
		        					// error.
		        					chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
		        					externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
		        				}
		                	}
		                }
		                
		                backUpImage.setChunkFiles(new ArrayList<ChunkFile>());
						backUpImage.setLastServerModifiedTime(System.currentTimeMillis());
						backUpImage.setStoragePlace(null);
						backUpImage.setGatewayName(fileElement.getGatewayName());
						if (fileElement.getAccessTime() != 0)
							backUpImage.setAccessTime(fileElement.getAccessTime());
						backUpImageDao.saveImageToBackUp(cloudId, backUpImage, device);						
					}
					fileUploadDetailsElement.setBkpId(alreadyExist);
					return fileUploadDetailsElement;
			}

			// A live earlier version makes the new revision MODIFIED; otherwise it is ADDED.
			if (lastRecordPresent) {
				newStatus = REVISION_STATUS.MODIFIED.toString();
			} else {
				newStatus = REVISION_STATUS.ADDED.toString();
			}
			logger.debug(lastRecordPresent + " ############### newStatus    " + newStatus);

			long fileSizeinBytes = fileElement.getSize();
			// Bytes round up to whole KB: 0 gives 0, 1 gives 1, 1024 gives 1, and 1025 gives 2.
			long filesizeInKB = (long) Math.ceil(fileSizeinBytes / 1024.0);

			long storageUtilized;

			// With earlier versions, storage used is the new size minus whatever the version limit
			// prunes. For a first upload it is just the new size.
			if (lastRecordPresent) {
				storageUtilized = getStorageUtilizedAfterRevisionChange(cloudId, cloudName, backUpImage.getUserName(),
						filesizeInKB, backUpImagesList, userUnderLegalHold, device);
			} else {
				logger.debug(GET_CURRENT_FILE_SIZE + filesizeInKB);
				storageUtilized = filesizeInKB;
			}
			// This value can be negative when the file shrank; for example, 5KB against a previous
			// 8KB gives -3.
			long latestVersionSize = filesizeInKB - prevVersionSize;
			id = uploadExternalFile(cloudId, cloudName, fileElement, device, fileName, newStatus);
			fileUploadDetailsElement.setFileSize(storageUtilized);
			fileUploadDetailsElement.setLatestVersionSize(latestVersionSize);
			logger.debug("!!!Insert to Backup    completed  " + newStatus + " ... id.... " + id);

		} catch (ParacloudBackupException e) {
			logger.error("@ResourceFunnelException@", e);
			throw new ParacloudBackupException("Exception occured in uploadImpl" + e.toString(), e.getResponseCode());

		} catch (Exception e) {
			logger.error("@Exception@", e);
			throw new ParacloudBackupException("Exception occured in uploadImpl" + e.toString(), 500);

		}

		// bkpId stays unset when the saved image carries no id.
		if (id != null) {
			fileUploadDetailsElement.setBkpId(id.toString());
		}

		return fileUploadDetailsElement;

	}

	/**
	 * isAndroid is true when the OS type is null or exactly "Android", compared case-sensitively.
	 * Any other value selects the non-Android conversion.
	 */
	private void convertToServerPath(BackupElement fileElement, Device device) {
		String ostype = device.getOsType();
		boolean isAndroid = true;
		if (ostype != null)
			isAndroid = ostype.equals("Android") ? true : false;
		String convertedPath = PathConversionHelper.getServerCompatiblePath(fileElement.getFileCompletePath(), isAndroid);
		fileElement.setFileCompletePath(convertedPath);

	}

	/**
	 * Despite the name, true means unchanged. Two folders always match, whatever their checksums.
	 */
	private boolean checkIfRevisionHasBeenModified(BackupElement fileElement, BackUpImage backUpImage) {

		if (backUpImage.isFolder() && fileElement.isFolder()) {
			return true;
		}

		if (backUpImage.getMd5Checksum().equals(fileElement.getMd5Checksum())) {
			return true;
		}

		return false;
	}

	/**
	 * Counts the live versions and reads the legal-hold flag and the version limit from the user's
	 * policy, or from the OneDrive policy for ONEDRIVE devices. The userUnderLegalHold argument is
	 * only logged. Under legal hold nothing is pruned and fileSize is returned unchanged.
	 */
	public long getStorageUtilizedAfterRevisionChange(int cloudId, String cloudName, String userName, Long fileSize,
			List<BackUpImage> backUpImages, String userUnderLegalHold, Device device) {

		long storageUtilized = 0;
		int currentNoOfVersions = backUpImages.stream().
				filter(backupImage -> !backupImage.getStatus().equalsIgnoreCase("DELETED")).
				collect(Collectors.toList()).size();

		boolean isUserUnderLegalHold = false;
		logger.debug(" User under legal hold from agent .... " + userUnderLegalHold );
		// These defaults (no legal hold, keep 2) apply when the user is unknown or has no policy
		// name on a non-OneDrive device.
		int maxVersionsToKeep = 2;

		storageUtilized = fileSize;
		
		User userByName = userDao.getUserByName(cloudId, userName);

		boolean isOneDriveDevice = false;
		// The OneDrive test compares the OS type with the ONEDRIVE type name, ignoring case.
		if (!StringUtils.isEmpty(device.getOsType())
				&& Device.TYPE.ONEDRIVE.toString().equalsIgnoreCase(device.getOsType()))
			isOneDriveDevice = true;

		if(userByName != null && !StringUtils.isEmpty(userByName.getPolicyName()) && !isOneDriveDevice){
			BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(cloudId, userByName.getPolicyName());

	    	isUserUnderLegalHold = backupPolicy.isLegalHoldEnabled();
	    	maxVersionsToKeep = backupPolicy.getMaxVersions();
		}
		
		// For OneDrive devices the regular backup policy is skipped by the check above, and only
		// the OneDrive policy supplies the limits.
		if (isOneDriveDevice) {
			OneDriveBackupPolicy odbBackupPolicy = userDao.getOneDrivePolicyForUserName(cloudId,
					userByName.getUserName());
			isUserUnderLegalHold = odbBackupPolicy.isLegalHoldEnabled();
			maxVersionsToKeep = odbBackupPolicy.getMaxVersions();
		}

		logger.debug(isOneDriveDevice + " Is User under legal hold .... " + isUserUnderLegalHold );

		if (isUserUnderLegalHold) {
			return storageUtilized;
		}

		logger.debug("maxVersionsToKeep..................." + maxVersionsToKeep + "current no of versions........"
				+ currentNoOfVersions);

		// -1 means unlimited versions
		if (maxVersionsToKeep != -1) {
			// Versions are visited oldest first by server modified time. While the limit is at
			// most the live count, or is 0, each visited version is removed. Only live ones lower
			// the count and add their size. The new revision is not yet in the list, so this
			// leaves room for it. Example: limit 2, live A (5KB, older) and B (7KB), new file 6KB:
			// A is removed and the count drops to 1. B stops the loop because 2 <= 1 is false, so
			// the result is 6 - 5 = 1.
			long deleteFileSize = 0;
			// Sort Based on last modified date
			List<BackUpImage> bkpImageList = backUpImages.stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime)).collect(Collectors.toList());

			for (BackUpImage bkpImage : bkpImageList) {
				logger.debug("bkpImage " + bkpImage.getId() + " ...bkpImage...status..." + bkpImage.getStatus()
						+ "...currentNoOfVersions.." + currentNoOfVersions);
				if (maxVersionsToKeep <= currentNoOfVersions || maxVersionsToKeep == 0) {
					if (!bkpImage.getStatus().equals("DELETED")) {
						removeBackupImage(bkpImage, cloudId, cloudName, device);
						currentNoOfVersions = currentNoOfVersions - 1;
						deleteFileSize = deleteFileSize + bkpImage.getSize();
					} else {
						// Deleted-status entries met before the loop stops are also removed, but
						// they do not change the count or the freed size.
						removeBackupImage(bkpImage, cloudId, cloudName, device);
					}
				} else {
					break;
				}
			}

			// The result can be negative when the pruned versions were larger than the new file.
			storageUtilized = fileSize - deleteFileSize;
			logger.debug(fileSize + "..." + deleteFileSize + ".........versionupdated size.... " + storageUtilized);

			return storageUtilized;
		}

		logger.debug("Maxversions" + " Unlimited" + "...................");
		return storageUtilized;

	}

	/**
	 * Builds the new revision from the element, with a storage path derived from its MD5 checksum
	 * and the chosen status. It then hands the revision to the parent-creation and save path and
	 * returns the id from there.
	 */
	private ObjectId uploadExternalFile(int cloudId, String cloudName, BackupElement fileElement, Device device,
			String fileName, String newStatus) throws IOException, NoSuchAlgorithmException {

		String intermediateUploadFolder = device.getDeviceTempPath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "backup";
		File intermediateFile = new File(intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);

		BackUpImage backUpImage = new BackUpImage();

		String fsPath = getFsPathForFile(fileElement.getMd5Checksum());

		convertToBackUpImage(fileElement, device.getDeviceUUID(), backUpImage, device, fileElement.isBaseBackup(),
				fsPath, newStatus);

		long fileSizeinBytes = fileElement.getSize();
		long filesizeInKB = (long) Math.ceil(fileSizeinBytes / 1024.0);

		// convertToBackUpImage stored the raw byte count in size. This overwrites it with KB, so
		// the record keeps KB in size and bytes in sizeInBytes.
		backUpImage.setSize(filesizeInKB);
		backUpImage.setSizeInBytes(fileSizeinBytes);
		backUpImage.setGatewayName(fileElement.getGatewayName());

		return createRevisionForExternalBackupFile(cloudId, cloudName, intermediateFile, backUpImage, filesizeInKB,
				device);
	}

	private String getFsPathForFile(String md5) {
		return PathGenerator.getFsPath(md5);
	}

	/**
	 * Copies the element and device fields onto the image and stamps the current server time.
	 * Access time is copied only when non-zero, and container name and type only when non-empty;
	 * otherwise the image keeps its existing values for those fields.
	 */
	public static void convertToBackUpImage(BackupElement fileElement, String regID, BackUpImage backUpImage,
			Device device, boolean isBaseBackupFolder, String fsPath, String status) {
		long timeMilliSec = System.currentTimeMillis();
		backUpImage.setDevicePath(fileElement.getFileCompletePath());
		backUpImage.setFileName(fileElement.getFileName());
		backUpImage.setDeviceUUID(device.getDeviceUUID());
		backUpImage.setLastServerModifiedTime(timeMilliSec);
		backUpImage.setFolder(fileElement.isFolder());
		backUpImage.setMd5Checksum(fileElement.getMd5Checksum());
		backUpImage.setPresent(fileElement.isPresent());
		backUpImage.setfSPath(fsPath);
		backUpImage.setStatus(status);
		backUpImage.setLastClientModifiedTime(fileElement.getLastClientModifiedTime());
		backUpImage.setBaseBackup(isBaseBackupFolder);
		backUpImage.setSize(fileElement.getSize());
		backUpImage.setOdItemId(fileElement.getOdItemId());
		backUpImage.setUserName(device.getUserName());
		if (fileElement.getAccessTime() != 0)
			backUpImage.setAccessTime(fileElement.getAccessTime());
		if (!StringUtils.isEmpty(fileElement.getContainerName()))
			backUpImage.setContainerName(fileElement.getContainerName());
		if (!StringUtils.isEmpty(fileElement.getContainerType()))
			backUpImage.setContainerType(fileElement.getContainerType());
	}

	public ObjectId createRevisionForExternalBackupFile(int cloudId, String cloudName, File intermediateUploadPath,
			BackUpImage backUpImage, long fileSize, Device device) throws IOException {
		return createParentsAndSaveEntryForExternalBackup(cloudId, cloudName, backUpImage, device);
	}

	/**
	 * Ancestor folders are created only when the direct parent entry is missing or not marked
	 * present. Container fields are adjusted and the image is flagged as external storage before
	 * the save. The returned id is read from the image after the save call.
	 */
	public ObjectId createParentsAndSaveEntryForExternalBackup(int cloudId, String cloudName,
			BackUpImage backUpImage, Device device) {
		BackUpImage parentBackUpImage = getParentFile(cloudId, cloudName, backUpImage, device);
		logger.debug(parentBackUpImage + "... parent file path .... " + backUpImage.getDevicePath());
		if (parentBackUpImage == null || !parentBackUpImage.isPresent()) {

			List<BackupElement> fileElementList = getParentfolders(cloudId, cloudName, backUpImage.getDevicePath(),
					device, backUpImage.getContainerName(), backUpImage.getContainerType());
			if (fileElementList != null && !fileElementList.isEmpty())
				createParentFolders(cloudId, cloudName, fileElementList, device);

		}
		
		if (!StringUtils.isEmpty(backUpImage.getContainerName())) {
			setContainerDetailsForBackupImage(backUpImage);
		}

		backUpImage.setExternalStorage(true);
		backUpImageDao.saveImageToBackUp(cloudId, backUpImage, device);
		return backUpImage.getId();

	}

	/**
	 * Elements arrive nearest folder first. Each one is saved as a new ADDED folder entry only
	 * when no entry exists or the existing one is not present. A null path, produced for the top
	 * ROOT folder, goes through a separate DAO query.
	 */
	public void createParentFolders(int cloudId, String cloudName, List<BackupElement> fileElementList, Device device) {
		for (BackupElement fd : fileElementList) {
			BackUpImage oldBckupImage;
			if(fd.getFileCompletePath() == null){
				oldBckupImage = backUpImageDao.getBackUpImageForFileWithNullPath(cloudId, cloudName, fd.getFileName(),
						device);
			}
			else{
				boolean readPreference = false;
				// The read-preference flag tells the DAO to read from a secondary when the
				// configuration asks for it.
				if (PCHelperConstant.isReadPreferenceFromSecondary()) {
					logger.debug(" Readpreference to Secondary createParentFolders .......");
					readPreference = true;
				}

				oldBckupImage = backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fd.getFileName(),
						fd.getFileCompletePath(), device, readPreference);
			}
			if (oldBckupImage == null || oldBckupImage.isPresent() == false) {
				BackUpImage backUpImage = new BackUpImage();
				convertToBackUpImage(fd, device.getDeviceUUID(), backUpImage, device, false,
						PathGenerator.getFsPath(fd.getMd5Checksum()), REVISION_STATUS.ADDED.toString());
				backUpImageDao.saveImageToBackUpDao(cloudId, cloudName, backUpImage, device);

			}
		}
	}

	/**
	 * The child's device path names its folder, so the last segment is the parent's name and the
	 * rest is the parent's path. Examples: "/a/b/c" gives name "c" and path "/a/b". "/a/b/" loses
	 * its trailing slash and gives "b" and "/a". "/a" gives "a" and "". "x" gives "x" and a null
	 * path.
	 */
	private BackUpImage getParentFile(int cloudId, String cloudName, BackUpImage childBackUpImage, Device device) {
		String parentFilePath = childBackUpImage.getDevicePath();

		if (parentFilePath == null)
			return null;

		int lastIndex = parentFilePath.lastIndexOf('/');

		// Only the empty string returns early; any other string without a slash is taken whole as
		// the name.
		if (lastIndex == -1 && "".equals(parentFilePath)) {
			return null;
		}
		String fileName;
		if (parentFilePath.endsWith("/")) {
			parentFilePath = parentFilePath.substring(0, lastIndex);
			lastIndex = parentFilePath.lastIndexOf('/');
			fileName = parentFilePath.substring(lastIndex + 1);
		} else {
			fileName = parentFilePath.substring(lastIndex + 1);
		}
		String filePath = null;
		if (lastIndex != -1) {
			filePath = parentFilePath.substring(0, parentFilePath.length() - fileName.length() - 1);
		}

		return getBackUpImage(cloudId, cloudName, fileName, filePath, device);
	}

	public BackUpImage getBackUpImage(int cloudId, String cloudName, String fileName, String folderPath,
			Device device) {
		boolean readPreference = false;

		if (PCHelperConstant.isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary getBackUpImage .......");
			readPreference = true;
		}
		logger.debug("  into get backup image........... ");
		return backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileName, folderPath, device, readPreference);

	}

	/**
	 * Recursively collects folder elements for every missing ancestor, nearest first. The walk
	 * stops at the first ancestor whose entry exists and is present. Example: "/a/b" yields b at
	 * "/a", a at "ROOT", and then ROOT with a null path, after which the null path ends the
	 * recursion.
	 */
	private List<BackupElement> getParentfolders(int cloudId, String cloudName, String parentFilePath, Device device,
			String containerName, String containerType) {
		List<BackupElement> elements = new ArrayList<BackupElement>();
		BackupElement fileElement = new BackupElement();

		if (parentFilePath == null)
			return null;

		int lastIndex = parentFilePath.lastIndexOf('/');

		if (lastIndex == -1 && "".equals(parentFilePath)) {
			return null;
		}
		String fileName;
		if (parentFilePath.endsWith("/")) {
			parentFilePath = parentFilePath.substring(0, lastIndex);
			lastIndex = parentFilePath.lastIndexOf('/');
			fileName = parentFilePath.substring(lastIndex + 1);
		} else {
			fileName = parentFilePath.substring(lastIndex + 1);
		}
		String filePath = null;
		if (lastIndex != -1) {
			filePath = parentFilePath.substring(0, parentFilePath.length() - fileName.length() - 1);
		}

		// The lookup uses the path before the empty-to-"ROOT" substitution below.
		BackUpImage backUpImage = getBackUpImage(cloudId, cloudName, fileName, filePath, device);

		if (backUpImage != null && backUpImage.isPresent() == true) {
			return null;
		}
		fileElement.setFileName(fileName);
		fileElement.setFolder(true);
		// An empty prefix means a top-level folder, and it is stored under the path "ROOT".
		if (filePath != null && filePath.isEmpty())
			filePath = "ROOT";
		fileElement.setFileCompletePath(filePath);
		// Folder elements carry the literal checksum "null", present true and size 0, and that
		// checksum also feeds the storage path in createParentFolders.
		fileElement.setMd5Checksum("null");
		fileElement.setPresent(true);
		fileElement.setSize(0);

		// A folder keeps the container name only when its path ends with that name; every other
		// ancestor has it cleared.
		if (containerName != null && fileElement.getFileCompletePath() != null) {
			if (!fileElement.getFileCompletePath().endsWith(containerName))
				fileElement.setContainerName(null);
			else
				fileElement.setContainerName(containerName);
		}

		elements.add(fileElement);

		List<BackupElement> parentElements = getParentfolders(cloudId, cloudName, fileElement.getFileCompletePath(), device,
				containerName, containerType);
		if (parentElements != null)
			elements.addAll(parentElements);

		return elements;
	}
	
	/**
	 * Deletes the revision record and then decrements the ref count of each of its chunks. When a
	 * save hits an optimistic-lock conflict, the chunk detail is re-read and decremented again.
	 */
	private void removeBackupImage(BackUpImage toDeleteBackupImage, int cloudId, String cloudName, Device device) {
		backUpImageDao.deleteRevision(cloudId, cloudName, toDeleteBackupImage, device);
		List<ChunkFile> chunkFiles = toDeleteBackupImage.getChunkFiles();
		String userName = toDeleteBackupImage.getUserName();
		String dedupVal = getDedupValue(userName);
        for (ChunkFile chunkFile : chunkFiles) {
			ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, 
					chunkFile.getMd5(),dedupVal, userName, true,false);
			if(chunkDetail==null){
				logger.debug("................chunk detail is empty for userName "+userName+" so search with userName case insesitive...........");
				chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, 
						chunkFile.getMd5(),dedupVal, userName, true,true);
			}
			if(chunkDetail!=null){
				try {					
					chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
					externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
					logger.debug(" Chunk updated succcessfully for delete ..........");
				} catch (OptimisticLockingFailureException e) {
					logger.trace("" + e);
					logger.error("Exception while removing backup image :" + e.getMessage());
					// Retries stop after one successful save or when the failure count reaches the
					// configured maximum. Example: with a maximum of 3, three failed retries leave
					// that chunk's ref count undecremented, and the method moves on to the next
					// chunk.
					int count = 0;
					int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();
					while (true) {
						try {
							logger.debug(" retry chunk update ..............."+chunkFile.getMd5());
							ChunkDetail chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5(1, 
									chunkFile.getMd5(),dedupVal, userName, true,false);
							if(chunkDetailObj==null){
								logger.debug("................chunk detail is empty for userName "+userName+" so search with userName case insesitive...........");
								chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5(1, 
										chunkFile.getMd5(),dedupVal, userName, true,true);
							}
							chunkDetailObj.setRefCount(chunkDetailObj.getRefCount() - 1);

							logger.debug(chunkFile.getMd5()+" @@@@@@ ................ retry count " + count);
							externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
							break;
						} catch (Exception ex) {
							logger.trace("" + ex);
							logger.error(" ex ..." + ex.getMessage());
							count++;
							if (count == maxTries) {
								break;
							}
						}
					}
				}
			}
			
        }
		
	}
	
	/**
	 * Container name and type are kept only when the last segment of the device path equals the
	 * container name, ignoring case. Example: "/x/Box" with container "box" keeps them.
	 */
	private void setContainerDetailsForBackupImage(BackUpImage backUpImage) {
		Path p = Paths.get(backUpImage.getDevicePath());
		String parentFile = p.getFileName().toString();
		if (!parentFile.equalsIgnoreCase(backUpImage.getContainerName())) {
			backUpImage.setContainerName(null);
			backUpImage.setContainerType(null);
		}
	}
	
	/**
	 * Returns null when the user is unknown or has no policy name. The user and the policy are
	 * both read with cloud id 1, whatever cloud the caller is working in.
	 */
	private String getDedupValue(String userName) {

   	 String dedupVal = null;
  	User userByName = userDao.getUserByName(1, userName);
  	if(userByName != null && !StringUtils.isEmpty(userByName.getPolicyName())){
  		BackupPolicy backupPolicy = userDao.getBackupPolicyByPolicyName(1, userByName.getPolicyName());
  		dedupVal = backupPolicy.getDedup();
  	}
  	
  	return dedupVal;
  }

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
}
