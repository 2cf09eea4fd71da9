package com.pg.service.impl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.service.DownloadService;
import com.pg.util.ResourceFileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DownloadServiceImpl implements DownloadService {
	private static Logger logger = LoggerFactory.getLogger(DownloadServiceImpl.class);
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	@Autowired
	private BackUpImageDao backUpImageDao;
	
	@Autowired
	private FileEncryptionService fileEncryptionService;
	
	/**
	 * Writes one encrypted chunk stream to disk and decrypts it, returning the decrypted file or
	 * null. It returns null at once when inputStream is null, but only after the work folders
	 * exist. The decrypt calls are tried in a fixed order: user name as given, then lower case,
	 * then upper case, then retryWithParentSaltKey.
	 */
	private File getDecryptedFile(String cloudName, String saltKey, String deviceUUID, String fileName,
			BufferedInputStream inputStream, String userName, String restorePath, ChunkFile chunkFile, int cloudId,
			ChunkDetail chunkDetail) {
		BufferedInputStream inputStreamTemp = inputStream;
		File decryptedDir = createDecryptedDirs(restorePath);
		if (inputStreamTemp == null)
			return null;
		// The stream is copied to a "-copy" file first because each decrypt attempt consumes its
		// input; every retry reopens this copy for a fresh stream.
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
		// Each fallback rebuilds the target File and reopens the copy, so no attempt reads a
		// stream that an earlier one already consumed.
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
			// Last attempt: it hands the cloud id, device and chunk details to
			// retryWithParentSaltKey instead of changing the user name.
			if (decryptedFile == null) {
				logger.debug("DEcrypted file is null>>>>> so create new file.....");
				decryptedFile = new File(decryptedDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
				try {
					inputStreamTemp = new BufferedInputStream(new FileInputStream(copyFile));
				} catch (FileNotFoundException e) {
					logger.trace("" + e);
					logger.error("Exception While Getting Decrypted File :" + e.getMessage());
				}
				decryptedFile = retryWithParentSaltKey(cloudId, cloudName, deviceUUID, restorePath, chunkFile,
						chunkDetail, userName, inputStreamTemp, decryptedFile);
			}
		}

		// The copy is removed whether or not decryption succeeded, so the decrypted folder keeps
		// only decrypted output.
		if (copyFile.exists()) {
			copyFile.delete();
		}
		return decryptedFile;
	}

	/**
	 * restorePath is joined to the folder names by plain concatenation, so it must end with a
	 * separator. For example, "/tmp/r/" gives "/tmp/r/decrypted" and "/tmp/r/merge". mkdir creates
	 * one level only, so restorePath itself must already exist.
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
	 * Same three user-name attempts as getDecryptedFile, but with no parent-salt-key fallback. It
	 * returns null once all three fail, and it deletes any copy left from an earlier run before
	 * writing.
	 */
	private File getDecryptedFile1(String cloudName, String saltKey, String deviceUUID, String fileName,
			BufferedInputStream inputStreamTemp1, String userName, String restorePath) {
		BufferedInputStream inputStreamTemp;
		inputStreamTemp = inputStreamTemp1;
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
	 * Streams the file to the response and then deletes it. Exceptions inside are logged, not
	 * rethrown. The returned count is the downloadedCount passed in.
	 */
	private long writeDataToStream(File file, BackupFile backupFile, HttpServletResponse response, long totalCount,
			long downloadedCount, String path) throws IOException {
		try {
			logger.debug(downloadedCount + "Sending file " + file.getName());

			FileInputStream fis = new FileInputStream(file);
			InputStream fif = new BufferedInputStream(fis);
			logger.debug("Backup File is compressed>> " + backupFile.isCompressed());
			byte[] b = new byte[4096];
			int buff;
			// Writes in 4096-byte blocks and flushes after each one, so the client receives data
			// while the file is still being read.
			while ((buff = fif.read(b)) != -1) {
				response.getOutputStream().write(b, 0, buff);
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
	 * Copies the stream to the response in 4096-byte blocks and closes fif when done, so callers
	 * must not reuse it. IO errors reach the caller.
	 */
	private void writeDataToStreamForPg(FileInfo fileInfo, HttpServletResponse response,
			InputStream fif, String fileName) throws IOException {
		InputStream fifTemp = fif;
		logger.debug("Sending file " + fileName);
		logger.debug("Backup File is compressed>> " + fileInfo.isCompressed());
		byte[] b = new byte[4096];
		int buff;
		while ((buff = fifTemp.read(b)) != -1) {
			response.getOutputStream().write(b, 0, buff);
			response.getOutputStream().flush();
		}

		fifTemp.close();
		logger.debug("Finished file " + fileName);
	}

	/**
	 * Clears the contents of the merge and decrypted work folders that createDecryptedDirs sets up
	 * under the same path prefix.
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
	 * Restores from the earliest revision of the file. It downloads each chunk as "<chunk
	 * name>.<revision backup id>" and decrypts it, appending each chunk name to nameList in order.
	 * On a 404 it falls back to searchReplicaAndRestore and then returns null. Any other download
	 * failure ends with a 507 exception.
	 */
	private File bruteForceRestoreFromCloud(Cloud cloud,String cloudName, String userName,
			BackupFile backupFile, List<String> nameList, String saltKey, String folderPath,
			String fileName, PciAuthorizationTokenElement element, String restorePath, Device device) {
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
			// The map holds exactly one entry, the earliest revision, so its only key is that
			// revision's backup id.
			firstRevisionBackupId = firstRevisionChunks.keySet().toArray()[0].toString();
		}
		List<com.zallavia.pcbd.domain.ChunkFile> backupChunkFileList = firstRevisionChunks.get(firstRevisionBackupId);
		
		ChunkFile chunkFile2 = new ChunkFile();
		logger.debug("FirstVersion backup Iddd>>" + firstRevisionBackupId);
		for (com.zallavia.pcbd.domain.ChunkFile chunkFile : backupChunkFileList) {
			try {
					BeanUtils.copyProperties(chunkFile, chunkFile2);
					ChunkDetail chunkDetail= new ChunkDetail();
					BeanUtils.copyProperties(chunkFile, chunkDetail);
					// For example, chunk "c1" of revision backup id "abc" is fetched as "c1.abc".
					String fileNameToDownload = chunkFile.getFileName() + "." + firstRevisionBackupId;
					logger.debug(" BEFORE DOWNLOADING Chunks file for BruteForce >>>>>> " + fileNameToDownload);
					logger.debug("File Download from BLOB...........");					
					inputStream = downloadFileFromCloud(cloud, restorePath, fileNameToDownload,
							userName.toLowerCase(),cloudName, backupFile.getDeviceUUID(), element, chunkFile2, backupFile,userName.toLowerCase(),
							userName.toLowerCase(), chunkDetail);
			} catch (ParacloudBackupException e) {
				logger.trace("" + e);
				logger.error("THE error code is>>>>>>>>>>" + e.getResponseCode());
				// A missing blob (404) clears the names gathered so far, so the replica search
				// starts nameList from empty.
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
				// The underlying cause is only logged; callers always see response code 507.
				throw new ParacloudBackupException("Azure download error", 507);
			}
			// first version chunk files are downloaded from cloud and
			// decrypted.
			saltKeyTemp = getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), "backup");
			// The key depends on when each chunk was uploaded, so chunks in one file can use
			// different keys. If no key is found, the method throws with code 400.
			if (saltKeyTemp == null)
				throw new ParacloudBackupException("Azure download error while get decrypt key", 400);
			decryptedFile = getDecryptedFile(cloudName, saltKeyTemp, backupFile.getDeviceUUID(),
					chunkFile.getFileName(), inputStream, userName, restorePath, chunkFile2, cloudId, null);
			// remember the restored chunk file name
			nameList.add(chunkFile.getFileName());
		}
		// Only the last chunk's decrypted file is returned; nameList holds every restored chunk
		// name.
		return decryptedFile;
	}
	
	/**
	 * Returns a one-entry map from the earliest revision's backup id to its chunk list, or an
	 * empty map when backupFiles is empty. Revisions are ordered by the upload timestamp of their
	 * first chunk.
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
				// Every non-null revision must have at least one chunk. Two revisions with equal
				// first-chunk timestamps share one map key, and the later one in the list wins.
				logger.debug("TimeStamp>>>>>>>"+backupFile.getChunkFiles().get(0).getUploadedTimeStamp());
				chunkListWithTimstamp.put(backupFile.getChunkFiles().get(0).getUploadedTimeStamp(), backupFile.getId().toString());
				fileRevisionsList.put(backupFile.getId().toString(), backupFile.getChunkFiles());
			}
			
			Map<Long, String> chunkListWithTimstampInOrder = sortByComparator(chunkListWithTimstamp);
			// After the ascending sort, the first key is the smallest timestamp, which marks the
			// oldest revision.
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
	 * Returns a LinkedHashMap with entries in ascending key order. For example, {300="b", 100="a"}
	 * becomes {100="a", 300="b"}.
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
	 * Finds the backup image for the file's backup id, loads its backup file record and restores
	 * each chunk. It returns the last decrypted file, or null when no image is found. A missing
	 * record or a failed download throws with code 507.
	 */
	private File searchReplicaAndRestore(Cloud cloud,String cloudName, String userName, BackupFile backupFile, List<String> nameList,
			String saltKey, String fileName, String folderPath, PciAuthorizationTokenElement element, String restorePath, Device device) {
		String saltKeyTemp = saltKey;
		BackupFile backupFileTemp = backupFile;
		int cloudId = cloud.getCloudId();
		logger.debug("GET THE PARENT FILE AND RESTORE");
		File decryptedFile = null;
		BackUpImage list = backUpImageDao.getBackupFileForID(cloudId, backupFileTemp.getBackupId(), userName, device);
		if (list != null){
			logger.debug("GET THE PARENT FILE AND RESTORE BACKUP IMAGE NOT NULL>>"+ list.getId());
			backupFileTemp = getBackupFileFromDB(cloudName, userName, list.getId().toString());
			if (backupFileTemp == null)
				throw new ParacloudBackupException("Azure download error", 507);
			BufferedInputStream inputStream = null;
			for (ChunkFile chunkFile : backupFileTemp.getChunkFiles()) {
				try {
					ChunkDetail chunkDetail= new ChunkDetail();
					BeanUtils.copyProperties(chunkFile, chunkDetail);
					StringBuilder fileNameToDownload = new StringBuilder(chunkFile.getFileName());
					// A chunk name with no dot gets ".<backup id>" appended. A name with exactly
					// one dot, in a file of more than one chunk, sends the whole restore to
					// bruteForceRestoreFromCloud, so the two methods can call each other. Any
					// other name is downloaded as is.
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
				// Key or decryption failures here are only logged; the loop moves on to the next
				// chunk, and that chunk's name is not added to nameList.
				try {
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
	
	
	
}
