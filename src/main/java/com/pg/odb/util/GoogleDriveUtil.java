package com.pg.odb.util;

import com.zallavia.pcbd.domain.User;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.GoogleDriveService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Uploads to Google Drive into numbered folders, "n" or "a/b", each kept below MAX_FILE_COUNT
 * files. getInstance returns one static instance, which must have both services set before use.
 */
public class GoogleDriveUtil {
	/**
	 * Upper bound of files per storage folder. A folder at or above it counts as full.
	 */
	private static final int MAX_FILE_COUNT = 4000;

	@Autowired
	private UtilService utilService;

	@Autowired
	private GoogleDriveService googleDriveService;

	private static GoogleDriveUtil singleton = new GoogleDriveUtil();

	private static Logger logger = Logger.getLogger(GoogleDriveUtil.class);

	private GoogleDriveUtil() {
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setGoogleDriveService(GoogleDriveService googleDriveService) {
		this.googleDriveService = googleDriveService;
	}

	public static GoogleDriveUtil getInstance() {
		return singleton;
	}

	/**
	 * The whole method holds the instance lock, so uploads through this instance, including the
	 * remote calls, run one at a time. The inner synchronized block re-enters the same lock.
	 */
	public synchronized FileStatusElement uploadToGD(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile) {

		String lastCloudStoragePath;
		int count;

		/*
		 * Check if this is a different file or same file being uploaded. For different
		 * file lastStoragePath will be blank. For same file we get last used storage
		 * path. Call either one of the path according to file.
		 */
		if (!StringUtils.isEmpty(lastStoragePathForSameFile)) { // Same File
			logger.debug("SAME_FILE...............................");
			logger.error(" lastStoragePathForSameFile exists >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + lastStoragePathForSameFile);
			count = getCountOFFilesInFolder(pciTokenElement, lastStoragePathForSameFile);
			// If the path reused for the same file is full, start again from the user's stored
			// path.
			if (count >= MAX_FILE_COUNT) { // Last path is full, use the user's stored path
				lastCloudStoragePath = checkGoogleDriveStoragePath(pciTokenElement.getCloudName(), pciTokenElement.getUserName(), isSync);
				count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath);
			} else { // Uploaded in last path but no limit reached still. retain it
				lastCloudStoragePath = lastStoragePathForSameFile;
			}

		} else { // Different File
			logger.debug("DIFFERENT_FILE...............................");
			lastCloudStoragePath = checkGoogleDriveStoragePath(pciTokenElement.getCloudName(), pciTokenElement.getUserName(), isSync);
			logger.error(" lastStoragePathForSameFile does not exist >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + lastCloudStoragePath);
			count = getCountOFFilesInFolder(pciTokenElement, lastCloudStoragePath);
		}

		synchronized (this) {
			logger.error(lastCloudStoragePath + " latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + count);

			String cloudStoragePath = null;
			boolean pathChanged = false;
			// keep moving to the next storage path until one has fewer than
			// MAX_FILE_COUNT files
			do {
				// Re-reads the count for each candidate. A path under the limit is kept and ends
				// the loop. A full one advances: "3" to "4", "900" to "1/1", "2/900" to "3/1".
				// Every segment must be a decimal integer, or parseInt throws
				// NumberFormatException.
				ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
				cloudStoragePath = checkGoogleDriveStoragePathAndCount(folderNameList, count);
				count = getCountOFFilesInFolder(pciTokenElement, cloudStoragePath);
				if (count >= MAX_FILE_COUNT) {
					// this path is full as well, continue from it
					lastCloudStoragePath = cloudStoragePath;
					logger.debug(lastCloudStoragePath + " ........error case ............. " + cloudStoragePath);
					pathChanged = true;
				}
			} while (count >= MAX_FILE_COUNT);

			// Path has been updated in above do while as a full path was found. Update
			// the path in DB for next insertion.
			if (pathChanged) {
				logger.debug("updating cloud path for user............. " + pciTokenElement.getUserName());
				// Saved only when the loop moved past a full folder, so the next lookup for this
				// user starts from the new path.
				utilService.updateUserStoragePath(1, pciTokenElement.getUserName(), cloudStoragePath, isSync);
			}
			String encodedFileName = googleDriveService.uploadFileToGD(pciTokenElement.getAccessToken(), pciTokenElement, encryptedFile,
					cloudStoragePath);
			logger.debug(" END OF next file ..... " + cloudStoragePath);

			fileStatusElement.setCloudStoragePath(cloudStoragePath);
			fileStatusElement.setUploadStatus(true);
			fileStatusElement.setFileId(encodedFileName);
			// An empty file id marks the upload as failed, but the storage path is still recorded.
			if (StringUtils.isEmpty(encodedFileName)) {
				fileStatusElement.setUploadStatus(false);
			}
		}
		return fileStatusElement;
	}

	/**
	 * This method will give the number of files present in last or next storage path
	 * location
	 * 
	 * @param lastCloudStoragePath : It is the last storage path
	 * @return count : number of files in the storage path
	 */
	private synchronized int getCountOFFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String lastCloudStoragePath) {
		return googleDriveService.getCountOfFilesInFolder(pciTokenElement, lastCloudStoragePath);
	}

	/**
	 * This method will give the cloud storage path where the file has to be
	 * uploaded. It will get the last used cloud storage path for the current user
	 * from DB. If it is empty then last used storage path value will be 1
	 * 
	 * @param cloudName : cloud name
	 * @param userName  : user name
	 * @return the storage path to use
	 */
	private synchronized String checkGoogleDriveStoragePath(String cloudName, String userName, boolean isSync) {
		// Falls back to folder "1" when the user has no stored path for the chosen mode (sync or
		// backup).
		String cloudStoragePath = "1";
		User user = utilService.getUserInfoByName(1, userName);

		if (isSync) {
			if (!StringUtils.isEmpty(user.getCloudSyncStoragePath())) {
				cloudStoragePath = user.getCloudSyncStoragePath();
			}
		} else {
			if (!StringUtils.isEmpty(user.getCloudBkpStoragePath())) {
				cloudStoragePath = user.getCloudBkpStoragePath();
			}
		}

		if (StringUtils.isEmpty(cloudStoragePath)) {
			cloudStoragePath = "1";
		}
		logger.debug(userName + "Inside check google drive path>>>>>>>>>>>>" + cloudStoragePath);
		return cloudStoragePath;
	}

	/**
	 * Works out the next storage path from the folder list. While the count is
	 * below MAX_FILE_COUNT the current path is kept. Otherwise, with one folder
	 * level the folder is incremented, or the path becomes 1/1 once the folder
	 * reaches 900. With more levels the last folder is incremented, or once it
	 * reaches 900 the previous folder is incremented and the last reset to 1, for
	 * example 1/900 becomes 2/1.
	 */
	private synchronized String checkGoogleDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {
		/*
		 * input folderName list may contain only one folder depth or multiple folders.
		 * In case of multiple folders get the last and previous folder
		 */
		int countTemp = count;
		int folderDepthSize = 0;
		String cloudStoragePath = "";

		// folderNameList is changed in place to match the returned path. The caller builds a fresh
		// list on each pass.
		folderDepthSize = folderNameList.size();
		if (folderDepthSize == 1) {

			int folderValue = folderNameList.get(0);
			logger.debug("Folder DEpth Size 1 folder value>>>>>>" + folderValue);
			if (folderValue <= 900) {
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = String.valueOf(folderValue);
					logger.debug("Folder DEpth Size 1 folder value count less than 500>>>>>>." + countTemp);
				} else {

					// Folder 900 is still used. Only when 900 is full does the path move to two
					// levels.
					if (folderValue < 900) {
						countTemp = 0;
						folderNameList.set(0, folderValue + 1);
						cloudStoragePath = String.valueOf(folderValue + 1);
						logger.debug("count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
					} else if (folderValue >= 900) {
						folderNameList.clear();
						countTemp = 0;
						folderNameList.add(0, 1);
						folderNameList.add(1, 1);
						cloudStoragePath = "1/1";
						logger.debug("folderValue >= 900 ........... " + cloudStoragePath);
					}

				}
			}
			countTemp = countTemp + 1;
		} else {
			// In case of multiple folder depth compare with 900 and set the next storage
			// path accordingly.
			int previousFolder = 0;
			int lastFolder = folderNameList.get(folderDepthSize - 1);
			previousFolder = folderNameList.get(folderDepthSize - 2);
			if (lastFolder <= 900) {
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = previousFolder + "/" + lastFolder;
					logger.debug("else count < MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else {
					// The last folder goes 1 to 900. When 900 is full, the previous folder is
					// increased and the last restarts at 1.
					if (lastFolder < 900) {
						countTemp = 0;
						folderNameList.set(folderDepthSize - 1, lastFolder + 1);
						lastFolder++;
						cloudStoragePath = previousFolder + "/" + lastFolder;
						logger.debug("else count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
					} else if (lastFolder >= 900) {
						countTemp = 0;
						folderNameList.set(folderDepthSize - 1, 1);
						folderNameList.set(folderDepthSize - 2, previousFolder + 1);
						previousFolder++;
						cloudStoragePath = previousFolder + "/" + "1";
						logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
					}

				}
			}
			countTemp = countTemp + 1;

		}

		logger.debug("4000 max size " + cloudStoragePath + " endo of method ........" + countTemp);
		return cloudStoragePath;

	}

	/*
	 * This method will split the storage path into number of folders. For example,
	 * if the cloud storage path is 1, it returns a single element array list with
	 * value 1 else if the cloud storage path is 2/2, it will return a 2 elements
	 * array list with value 2 and 2.
	 */

	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
		// A null or empty path gives an empty list.
		ArrayList<Integer> pathListNumbers = new ArrayList<Integer>();
		if (!StringUtils.isEmpty(cloudStoragePath)) {
			String[] pathList = cloudStoragePath.split("/");
			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}
		}
		return pathListNumbers;
	}

	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement, String driveFileID,
			boolean isGDServiceAcctEnabled) {
		return googleDriveService.downloadFileFromGD(pciTokenElement, driveFileID, isGDServiceAcctEnabled);
	}

	public boolean deleteFromGD(PciAuthorizationTokenElement pciTokenElement, String driveFileID,
			boolean isGDServiceAcctEnabled) {
		return googleDriveService.deleteFromGD(pciTokenElement, driveFileID, isGDServiceAcctEnabled);
	}
}
