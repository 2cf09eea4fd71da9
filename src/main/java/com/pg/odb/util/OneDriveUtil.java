package com.pg.odb.util;

import com.zallavia.pcbd.domain.User;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.Office365UploadService;
import com.pg.service.UtilService;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

/**
 * Uploads to OneDrive for Business into numbered folders, "n" or "a/b", each kept below
 * MAX_FILE_COUNT files, as GoogleDriveUtil does for Google Drive. getInstance returns one static
 * instance, which must have both services set before use.
 */
public class OneDriveUtil {
	/**
	 * Upper bound of files per storage folder; SharePoint flags folders above 5000 items.
	 */
	private static final int MAX_FILE_COUNT = 4000;

	private static final int MAX_FOLDER = 900;

	@Autowired
	private UtilService utilService;

	@Autowired
	private Office365UploadService office365UploadService;

	private static OneDriveUtil singleton = new OneDriveUtil();

	private static Logger logger = LoggerFactory.getLogger(OneDriveUtil.class);

	private OneDriveUtil() {
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setOffice365UploadService(Office365UploadService office365UploadService) {
		this.office365UploadService = office365UploadService;
	}

	public static OneDriveUtil getInstance() {
		return singleton;
	}

	/**
	 * Uploads into the folder of the same file's earlier chunks if it is not full, else into the
	 * user's stored folder or the next one that is not full (saved for the user when it moved).
	 * uploadFileToODB may set chunkAlreadyExist on the element; an empty file id marks a failure.
	 */
	public FileStatusElement uploadToODB(PciAuthorizationTokenElement tokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile, String deviceUUID,
			String userName, String gatewayName, String uploadingFileName) {
		String cloudStoragePath = chooseStoragePath(tokenElement, isSync, lastStoragePathForSameFile, deviceUUID, userName);
		String fileName = office365UploadService.uploadFileToODB(tokenElement.getAccessToken(), tokenElement, encryptedFile,
				cloudStoragePath, deviceUUID, gatewayName, uploadingFileName, fileStatusElement);
		logger.debug(uploadingFileName + " uploaded to OneDrive folder " + cloudStoragePath + " as " + fileName);
		fileStatusElement.setCloudStoragePath(cloudStoragePath);
		fileStatusElement.setFileId(fileName);
		fileStatusElement.setUploadStatus(!StringUtils.isEmpty(fileName));
		return fileStatusElement;
	}

	public FileStatusElement deleteFromODB(PciAuthorizationTokenElement tokenElement, String fileName,
			String cloudStoragePath, String deviceUUID) {
		return office365UploadService.deleteFileFromODB(tokenElement, fileName, cloudStoragePath, deviceUUID);
	}

	/**
	 * Releases the storage counted for deleted files of the device.
	 */
	public void updateBkpOverviewForDeletedFiles(int cloudId, String deviceUUID, long sizeInKB) {
		utilService.updateBkpOverviewForDeletedFiles(cloudId, deviceUUID, sizeInKB);
	}

	private synchronized String chooseStoragePath(PciAuthorizationTokenElement tokenElement, boolean isSync,
			String lastStoragePathForSameFile, String deviceUUID, String userName) {
		String path = lastStoragePathForSameFile;
		if (StringUtils.isEmpty(path) || countFiles(tokenElement, path, deviceUUID) >= MAX_FILE_COUNT) {
			path = getUserStoragePath(userName, isSync);
		}
		boolean pathChanged = false;
		while (countFiles(tokenElement, path, deviceUUID) >= MAX_FILE_COUNT) {
			path = nextStoragePath(path);
			pathChanged = true;
		}
		if (pathChanged) {
			logger.debug("updating cloud path for user " + userName + " to " + path);
			utilService.updateUserStoragePath(1, userName, path, isSync);
		}
		return path;
	}

	private int countFiles(PciAuthorizationTokenElement tokenElement, String path, String deviceUUID) {
		return office365UploadService.getCountOfFilesInFolder(tokenElement, path, deviceUUID);
	}

	/** The user's stored backup or sync folder, "1" when none. */
	private String getUserStoragePath(String userName, boolean isSync) {
		User user = utilService.getUserInfoByName(1, userName);
		String path = user == null ? null : (isSync ? user.getCloudSyncStoragePath() : user.getCloudBkpStoragePath());
		return StringUtils.isEmpty(path) ? "1" : path;
	}

	/**
	 * "3" gives "4" and "900" gives "1/1"; "2/5" gives "2/6" and "2/900" gives "3/1". Every
	 * segment must be a decimal number.
	 */
	private static String nextStoragePath(String path) {
		String[] folders = path.split("/");
		int last = Integer.parseInt(folders[folders.length - 1]);
		if (folders.length == 1) {
			return last < MAX_FOLDER ? String.valueOf(last + 1) : "1/1";
		}
		int previous = Integer.parseInt(folders[folders.length - 2]);
		return last < MAX_FOLDER ? previous + "/" + (last + 1) : (previous + 1) + "/1";
	}
}
