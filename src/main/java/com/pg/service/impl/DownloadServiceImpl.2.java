package com.pg.service.impl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.User;
import com.zallavia.query.util.BackupFileQueryElement;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class DownloadServiceImpl implements DownloadService {

	private static Logger logger = LoggerFactory.getLogger(DownloadServiceImpl.class);

	@Autowired
	private BackupFileDao backupFileDao;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private BackUpImageDao backUpImageDao;

	@Autowired
	private FileDao fileDao;

	@Autowired
	private UtilService utilService;

	/**
	 * Streams the selected backup files to the response as a multipart-like body. Files come from
	 * three sources: backup files whose chunks are fetched from the cloud, images held on a named
	 * gateway, and images with neither gateway nor storage place. Returns the updated running
	 * count, or -1 when nothing matches.
	 */
	@Override
	public long restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userNameInput,
			HttpServletResponse response, int skipValue, long totalCount, long downloadedCount,
			Map<String, Long> fileVersionMap, boolean isEncodedEnabled, String serverModifiedTime) {
		
		String userName=userNameInput;
		long downloadedCountTemp=downloadedCount;
		Map<String, Long> fileVersionMapTemp=fileVersionMap;
		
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
		
		String uploadBasePath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName);
		String path = uploadBasePath + deviceUUID
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

		// For example, base "/up/", device "d1" and batch "b7" give "/up/d1/b7/" if the separator
		// is "/". Chunks are downloaded and decrypted under this folder, while the cleanup on
		// client abort works on the device folder in path.
		String restorePath = path + restoreId + "/";

		// deviceUUID and restoreId come from the request and are joined straight into file paths.
		// Both the device folder and the batch folder must resolve under the upload base, or the
		// call fails with 400 before any directory is created or any output is written.
		if (!isWithinFolder(uploadBasePath, path) || !isWithinFolder(uploadBasePath, restorePath)) {
			logger.error("Restore path is outside the upload folder for device " + deviceUUID);
			throw new ParacloudBackupException("Invalid restore path", 400);
		}

		File restorePathDir = new File(restorePath);
		if (!restorePathDir.exists()) {
			restorePathDir.mkdirs();
		}
		
		List<BackupFile> list = new ArrayList<>();
		List<FileInfo> pgFileList = new ArrayList<>();
		List<BackUpImage> pgBkpList = new ArrayList<>();
		List<BackUpImage> pgBkpNoGatewayList = new ArrayList<>();
		
		Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
	
		// A single id is first looked up as a backup file. Failing that, it is treated as an image
		// id, which must parse as an ObjectId.
		if(!StringUtils.isEmpty(restoreElement.getBackupId())) {
			logger.debug(" Only backup Id ............. "+restoreElement.getBackupId());
			BackupFile backupFile = backupFileDao.getBackupFilesForId(cloudId, cloudName,userName,device,restoreElement.getBackupId());
			if(backupFile != null) {
				list.add(backupFile);
			}else {
				FileInfo fileInfo = fileDao.getFileFromPG(userName, cloudName, restoreElement.getBackupId(), false);
				BackUpImage bkpImage = backUpImageDao.getBackupFileForID(cloudId, new ObjectId(restoreElement.getBackupId()),userName, device);
				// An image with a gateway goes to the gateway list. One with neither gateway nor
				// storage place goes to the no-gateway list.
				if(bkpImage != null && !StringUtils.isEmpty(bkpImage.getGatewayName())) {
					pgBkpList.add(bkpImage);
				}
				if(bkpImage != null && StringUtils.isEmpty(bkpImage.getGatewayName()) && StringUtils.isEmpty(bkpImage.getStoragePlace())) {
					pgBkpNoGatewayList.add(bkpImage);
				}
				if(fileInfo != null) {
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
			List<BackUpImage> bkpImagelist = backupFileDao.getBackupFilesForGivenPathfromBackupImage(null,
					backupFileQueryElement, device, false,serverModifiedTime);
			// An image with a gateway but no storage place is fetched through that gateway. Every
			// other image is converted. Images that have chunk files are used directly, and the
			// rest are resolved through the older backup files linked to the image id, with the
			// image md5 passed along.
			for (BackUpImage backUpImage : bkpImagelist) {
					if(backUpImage != null && StringUtils.isEmpty(backUpImage.getGatewayName()) && StringUtils.isEmpty(backUpImage.getStoragePlace())) {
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
			logger.debug("end-all-versions backup file........");
		} else {
			logger.debug("Only latest versions ........");
			List<BackUpImage> bkpImages = backupFileDao.getLatestBackupFilesForGivenPathFromBackupImage(backupFileQueryElement, null,serverModifiedTime);
			for(BackUpImage backUpImage : bkpImages) {
				// Here the no-gateway list also requires an image without chunk files.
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

		// Returns -1 to say nothing matched, before any header has been written to the response.
		if (CollectionUtils.isEmpty(list) && CollectionUtils.isEmpty(pgBkpList) && CollectionUtils.isEmpty(pgBkpNoGatewayList)) {
			logger.debug(" No files for download .......... ");
			return -1;
		}

		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isODBEnabled = false;
		// Drops null entries so the name checks below do not fail on them.
		licenseDetails.removeAll(Collections.singleton(null));

		for (CloudCustomisableDetails cloudCustomisableDetails : licenseDetails) {
			if ("ODB Enabled".equals(cloudCustomisableDetails.getName())) {
				isODBEnabled = true;
				break;
			}
		}

		// Stays null unless the ODB option is on and both the user and its token are found. It is
		// passed to every cloud download.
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
		// The map passed in only shaped the query above. Version numbering starts over here,
		// counting only the files found in this call.
		fileVersionMapTemp=new HashMap<>();
		// Sorts newest upload first, so the version renaming below leaves the newest copy with the
		// plain name.
		if (!CollectionUtils.isEmpty(list)) {
			Collections.sort(list, new Comparator<BackupFile>() {
				@Override
				public int compare(BackupFile c1, BackupFile c2) {

					long t1 = c2.getUploadedTimestamp();
					long t2 = c1.getUploadedTimestamp();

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

		// The list is sorted newest first, so the first entry for a given path plus name keeps its
		// name. Each older one gets a suffix before the last dot: three copies of "report.pdf"
		// become "report.pdf", "report(Version-2).pdf" and "report(Version-3).pdf". A name without
		// a dot, such as "notes", becomes "notes(Version-2)". The key joins path and name with no
		// separator.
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
		
		for (BackupFile backupFile : list) {
			String backupId = backupFile.getBackupId().toString();
			logger.debug("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$" + backupId);
			String fileName = backupFile.getFileName();
			String folderPath = backupFile.getFilePath();
			List<ChunkFile> chunkFileList = backupFile.getChunkFiles();
			// Chunks are written in String order of their names, so names must sort lexically in
			// the order their bytes belong to the file.
			Collections.sort(chunkFileList, new Comparator<ChunkFile>() {
				@Override
				public int compare(ChunkFile d1, ChunkFile d2) {
	
					return d1.getFileName().compareTo(d2.getFileName());
				}
			});
			BufferedInputStream inputStream = null;

			List<String> nameList = new ArrayList<>();
			logger.debug(backupFile.getFileName() + "@#@#@#@##### Writing outside to stream ....download count>>"
					+ downloadedCountTemp);
			// Writes one part header. The header is a blank line, the "----PARABLUEOF" boundary,
			// the disposition line, the encoded name and path, the client modified time, the
			// access time only when it is non-zero, the md5, the running count and a blank line.
			// The chunk data follows.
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
				if(backupFile.getAccessTime() != 0) {
					String clientAccessTimeHeader = "accessTime:" + backupFile.getAccessTime();
					response.getOutputStream().println(clientAccessTimeHeader);
				}
				String md5 = "md5Checksum:" + backupFile.getMd5();
				response.getOutputStream().println(md5);

				logger.debug(" File md5 .......... " + md5);
				// The count is a running total across calls. The caller passes it in and receives
				// it back, so with a starting count of 0 the first file here is announced as count
				// 1.
				downloadedCountTemp = downloadedCountTemp + 1;
				response.getOutputStream().println("count:" + downloadedCountTemp);
				response.getOutputStream().println();

			} catch (Exception e) {
				String simpleName = e.getCause().getClass().getSimpleName();
				logger.trace("" + e);
				logger.error("Error trying to write data .....%%%%%%%%% " + simpleName + "file path>>>"
						+ backupFile.getFilePath() + "file name>>>" + backupFile.getFileName() + e.getMessage());
				try {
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

			for (ChunkFile chunkFile : chunkFileList) {
				String saltKey = null;
				ChunkDetail chunkDetail = null;
				try {
					// The lookup tries the exact user name first and falls back to a
					// case-insensitive match, which the last flag selects. If neither finds a
					// detail, one is built from the chunk file itself, with the lowercased user
					// name as the container.
					String dedupVal = getDedupValue(userName);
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
						chunkDetail = new ChunkDetail();
						chunkDetail.setCloudChunkName(chunkFile.getFileName());
						chunkDetail.setCloudStoragePath(chunkFile.getCloudStoragePath());
						chunkDetail.setContainerName(userName.toLowerCase());
					} else {
						// A found detail's storage path replaces the chunk's own, so the download
						// reads from where the md5 record says the data lives.
						chunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
						if (StringUtils.isEmpty(chunkDetail.getContainerName())) {
							chunkDetail.setContainerName(userName.toLowerCase());
						}
					}

					logger.debug(chunkFile.getFileName() + "...md5...." + chunkFile.getMd5()
							+ "....CLOUD CHUNK NAME>>>>>>>>>" + chunkDetail.getCloudChunkName());
					StringBuilder fileNameToDownload = new StringBuilder(chunkDetail.getCloudChunkName());
					// Counts dots in the cloud chunk name to decide whether the blob name carries
					// the backup id. With no dot, or with one dot on a "part" name in a file of
					// several chunks, ".<backupId>" is appended. For example, "abc" becomes
					// "abc.<backupId>", and "part1.x" becomes "part1.x.<backupId>" only when there
					// is more than one chunk.
					int occurance = StringUtils.countMatches(fileNameToDownload.toString(), ".");
					saltKey = getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), "backup");

					if (occurance == 0
							|| (occurance == 1
									&& ((chunkFileList.size() > 1 && fileNameToDownload.toString().startsWith("part"))))) {
						fileNameToDownload.append('.' + backupId);
					}
					// With this option set, the plain cloud chunk name is downloaded and any
					// appended backup id is ignored.
					boolean isGDEnabled = isGDEnabled(cloud.getCloudCustomisableDetails());
					String fileToDownload = fileNameToDownload.toString();
					if (isGDEnabled) {
						fileToDownload = chunkDetail.getCloudChunkName();
					}
					logger.debug(userName + " filename to download ......." + fileToDownload);

					inputStream = downloadFileFromCloud(cloud, restorePath, fileToDownload, userName, cloudName,
							deviceUUID, element, chunkFile, backupFile, chunkDetail.getContainerName(),
							chunkDetail.getUserName(), chunkDetail);
					// A missing stream for a one-dot name in a multi-chunk file is retried by the
					// brute-force restore. Whatever that returns is written and the loop moves to
					// the next chunk, so the decrypt step below is skipped for this chunk. A null
					// result skips the chunk without writing.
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

				// The key is fetched again for the chosen product type. A null key ends the
				// restore with 400.
				saltKey = getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), productType);
				if (saltKey == null) {
					throw new ParacloudBackupException("Azure download error while get decrypt key", 400);
				}
				// A chunk stored in another user's container (compared case-insensitively) is
				// decrypted as that chunk's owner.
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
				File decryptedFile = getDecryptedFile(cloudName, saltKey, deviceUUID, chunkFile.getFileName(),
						inputStream, decryptUserName, restorePath, chunkFile, cloudId, chunkDetail);
				if(decryptedFile == null) {
					continue;
				}
				downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path, restorePath,
						backupFile, decryptedFile);
				// Records the chunks already written for this file. The brute-force and replica
				// helpers receive this list.
				nameList.add(chunkFile.getFileName());
				
			}
		}
		 if (!CollectionUtils.isEmpty(pgFileList)) {
				Collections.sort(pgFileList, new Comparator<FileInfo>() {
					@Override
					public int compare(FileInfo c1, FileInfo c2) {

						long t1 = c2.getUploadedTimestamp();
						long t2 = c1.getUploadedTimestamp();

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
		 
		 // For each gateway image, file info is fetched from the recorded gateway with a 15-second
		 // connect timeout. A failed call or an empty body skips the image before any header is
		 // written for it.
		 for(BackUpImage pgBkp : pgBkpList) {
			 String backupId = pgBkp.getId().toString();
				logger.debug(backupId+"pgBkpList blukrypt gateway .........."+pgBkp.getGatewayName());
				HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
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
				if(fileInfo == null) {
					continue;
				}else {
						logger.debug(fileInfo.getFileName()+" file meta info recieved .... "+fileInfo.getId());
						// The name and modified time come from the image record rather than from
						// the gateway reply, and the md5 header below also uses the image's
						// checksum.
						fileInfo.setFileName(pgBkp.getFileName());
						List<String> chunkFileList = fileInfo.getChunkFiles();
						Collections.sort(chunkFileList);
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
							String simpleName=e.getCause().getClass().getSimpleName();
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
						
						// The chunk folder on the gateway is base + device UUID [+ separator +
						// batch id] + separator + "chunk". For example, "/up/d1/b7/chunk" when a
						// batch id "b7" is set.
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
							String fileNameValue =chunkName;
							String md5 = getMd5FromFileName(chunkName);
							logger.debug(chunkFilePath+" file from pg.................." + chunkName);

							// "part" names are cut at their last dot, so "part2.abc" is requested
							// as "part2". The full name stays in fileNameValue for building the
							// chunk record.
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
							url = "https://"+pgBkp.getGatewayName()+"/BluKryptBuilder/download/frompg/";
							logger.debug(" downloadpgBkpList pg url .............." +url);
							ResponseEntity<byte[]> resultObj;
							try {
								resultObj = restTemplate.exchange(url, HttpMethod.GET, entity,
										byte[].class);
								byte[] bytes = resultObj.getBody();
								// A 204 means the gateway lacks the chunk. The chunk is then
								// looked up by md5 and fetched from the cloud. When no detail is
								// found, the chunk is skipped, and the loop moves on either way.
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
												user.getUserName(),restorePath,chunkFile,cloudId,chunkDetail);
										downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path, restorePath, backupFile,
												decryptedFile);
									}
									continue;
								}
								   InputStream input = new ByteArrayInputStream(bytes); 
								   writeDataToStream(response,path,fileInfo,chunkName,filePath,input);
							  
							}catch(Exception e) {
								logger.trace("" + e);
								logger.error("Exception While Restoring Files From Cloud :" + e.getMessage());
							}
						}
					}
			 
		 }
		 
			// These images name no gateway, so every known gateway is asked in turn. Entries
			// without a name are skipped, and the first non-null reply wins. Its gateway then
			// serves all of this image's chunks.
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
				// Unlike the gateway-specific lookup, this request also carries the image's user
				// name.
				headers.add("userName",pgBkp.getUserName());
				HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
				FileInfo fileInfo =null;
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
				
				// When no gateway knows the file, an entry is still written. The count that call
				// returns replaces the running count.
				if (fileInfo == null) {
					downloadedCountTemp=createEmptyFileContents(response,pgBkp,downloadedCountTemp,totalCount,isEncodedEnabled);
				}
				if(fileInfo !=null){
						logger.error(fileInfo.getFileName()+" file meta info recieved .... "+fileInfo.getId());
						List<String> chunkFileList = fileInfo.getChunkFiles();
						Collections.sort(chunkFileList);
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
							String simpleName=e.getCause().getClass().getSimpleName();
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
							String url = "https://"+gateWayName+"/BluKryptBuilder/download/frompg/";
							logger.debug(" downloadpgBkpNoGatewayList pg url .............." +url);
							ResponseEntity<byte[]> resultObj;
							try {
								resultObj = restTemplate.exchange(url, HttpMethod.GET, entity,
										byte[].class);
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
												user.getUserName(),restorePath,chunkFile,cloudId,chunkDetail);
										downloadedCountTemp = writeDataToStream(response, totalCount, downloadedCountTemp, path, restorePath, backupFile,
												decryptedFile);
									}
									continue;
								}
								byte[] bytes = resultObj.getBody();
								   InputStream input = new ByteArrayInputStream(bytes); 
								   writeDataToStream(response,path,fileInfo,chunkName,filePath,input);
							  
							}catch(Exception e) {
								logger.trace("" + e);
								logger.error("Exception While Restoring Files From Cloud :" + e.getMessage());
							}
						}
					}
			 
		 }
		 
		return downloadedCountTemp;
	}

	/**
	 * Resolves both paths canonically, so ".." segments and symbolic links are followed before
	 * comparing. The base gets a trailing separator before the prefix test, so "/data/up" does not
	 * count "/data/upload2/x" as inside it. The base itself also counts as inside. If either path
	 * cannot be resolved, this returns false and the caller rejects the request.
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
	 * Looks up the user and policy under cloud id 1 to get the dedup setting for chunk lookups.
	 * Returns null when the user is unknown.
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

}
