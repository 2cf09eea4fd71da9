package com.pg.service.impl;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
	 * Streams the selected backups into the response as a sequence of parts and returns the
	 * running download count. -1 is returned when the path is rejected, the query yields null, or
	 * there is nothing to restore. Some failures partway through throw ParacloudBackupException
	 * after parts have already been written.
	 */
	@Override
	public long restoreFilesFromCloudNew(Cloud cloud, RestoreElement restoreElement, String pUserName,
			HttpServletResponse response, int skipValue, long totalCount, long downloadedCount,
				Map<String, Long> fileVersionMap,String isImmediateFolderLevel, boolean isEncodedEnabled, String serverModifiedTime) {
		
		String userName = pUserName;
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
		
		// Layout is prefix, deviceUUID, separator, batch id, then "/". The device folder is also
		// the base path handed to the header and cleanup helpers.
		String pathPrefix = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName);
		String path = pathPrefix + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		String restorePath = path + restoreId+"/";

		// deviceUUID and the batch id come from the request, so both derived folders are checked
		// before mkdirs. A value with ".." segments is refused with status 400 and nothing is
		// created.
		if (!isWithinDirectory(pathPrefix, path) || !isWithinDirectory(pathPrefix, restorePath)) {
			logger.error("##batch id >>>>" + restoreId + " restore path is outside the upload folder, so return");
			response.setStatus(400);
			return -1;
		}

		// The batch folder must exist before any chunk is downloaded or decrypted into it.
		File restorePathDir = new File(restorePath);
		if (!restorePathDir.exists()) {
			restorePathDir.mkdirs();
		}
		List<BackupFile> list = new ArrayList<BackupFile>();
		List<FileInfo> pgFileList = new ArrayList<FileInfo>();
		List<BackUpImage> pgBkpList = new ArrayList<BackUpImage>();
		List<BackUpImage> pgBkpNoGatewayList = new ArrayList<BackUpImage>();
		
		Device device = utilService.getDeviceForUUID(cloudId, deviceUUID);
		 
		// A backup id takes precedence over the all-versions flag. Without either, only latest
		// versions are restored.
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
				// ObjectId rejects a string that is not a valid hex object id by throwing
				// IllegalArgumentException.
				BackUpImage bkpImage = backUpImageDao.getBackupFileForID(cloudId,new ObjectId(restoreElement.getBackupId()), userName, device);
				if(bkpImage != null && !StringUtils.isEmpty(bkpImage.getGatewayName()))
				{
					pgBkpList.add(bkpImage);
				}
				// The gateway-name conditions are opposite, so one image lands in at most one of
				// the two gateway lists.
				if(bkpImage != null && StringUtils.isEmpty(bkpImage.getGatewayName()) && StringUtils.isEmpty(bkpImage.getStoragePlace()))
				{
					pgBkpNoGatewayList.add(bkpImage);
				}
				if(fileInfo != null)
				{
					if(bkpImage != null)
						fileInfo.setMd5(bkpImage.getMd5Checksum());
					fileInfo.setUploadedTimestamp(bkpImage.getLastClientModifiedTime());
					pgFileList.add(fileInfo);
					logger.debug(fileInfo.getMd5() + " downloading from pg ............. "+restoreElement.getBackupId());
				}
				// Only an image with neither a gateway record nor a gateway name reaches
				// createBackupFile.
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
			List<BackUpImage> bkpImagelist = backupFileDao.getBackupFilesForGivenPathfromBackupImage(isImmediateFolderLevel, backupFileQueryElement, device,false, serverModifiedTime);
			// A null query result is treated as a server error. An empty result instead falls
			// through to the no-files check, which returns -1 without setting a status.
			if(bkpImagelist == null)
			{
				logger.debug("##batch id >>>>" + restoreId + " bkpimaged is null>>>>>>>>>>>so return");
				response.setStatus(500);
				return -1;
			}
			for(BackUpImage backUpImage:bkpImagelist)
			{
				//Entry for files in NO GATEWAY
				if(backUpImage != null && StringUtils.isEmpty(backUpImage.getGatewayName()) && StringUtils.isEmpty(backUpImage.getStoragePlace()))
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
					continue;
				}
				// An image without chunks takes the chunk list of a parent image with the same
				// md5. That list is saved back, so the stored image carries those chunks from then
				// on.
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
				BackupFile backupFile = convertBkpImageToBackupFile(backUpImage);
				// These are rebuilt for each image, so each legacy lookup covers at most that one
				// image.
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
			List<BackUpImage> bkpImages = backupFileDao.getBackupFilesForGivenPathfromBackupImage(
					isImmediateFolderLevel, backupFileQueryElement, device, true,serverModifiedTime);

			if (bkpImages == null) {
				logger.debug("##batch id >>>>" + restoreId + " bkpimaged is null>>>>>>>>>>>so return");
				response.setStatus(500);
				return -1;
			}

			// Latest mode collects ids across all images and makes a single legacy lookup after
			// the loop.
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
			
			// backupIds now holds only images with no chunks and no legacy record. Walking
			// bkpImages keeps the query order.
			for (BackUpImage backUpImage : bkpImages) {				
				if (backupIds.contains(backUpImage.getId())) {
					createBackupFile(list, backUpImage);					
				}
			}
			
		}

		// -1 is returned without setting a status. pgFileList is not considered here.
		if (CollectionUtils.isEmpty(list) && CollectionUtils.isEmpty(pgBkpList) && CollectionUtils.isEmpty(pgBkpNoGatewayList)) {
			logger.debug("##batch id >>>>" + restoreId + " No files for download .......... ");
			return -1;
		}


		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isODBEnabled = false;
		// Null entries are removed in place from the cloud object's own list before the name
		// match.
		licenseDetails.removeAll(Collections.singleton(null));
		for (CloudCustomisableDetails cloudCustomisableDetails : licenseDetails) {
			if ("ODB Enabled".equals(cloudCustomisableDetails.getName())) {
				isODBEnabled = true;
				break;
			}
		}

		PciAuthorizationTokenElement element = null;
		// The token element is fetched only for the "ODB Enabled" setting. Otherwise null is
		// passed to every download.
		if (isODBEnabled) {
			logger.debug("  USER NAME .................... "+ userName);
			User user =utilService.getUserInfoByName(cloudId, userName);
			element = utilService.getPCITokenElement(cloudId, user.getUserId());
			if (user != null && element != null) {
				element.setUserName(user.getUserName());
			}
		}

	    //Let's resort the files if same name available then put version
		fileVersionMapTemp = new HashMap<String, Long>();
		//Sort files on upload time
		if (!CollectionUtils.isEmpty(list)) {
			// Newest first, so the newest copy keeps its plain name and older copies are numbered.
			// Three copies of "/docs/a.txt" become "a.txt", "a(Version-2).txt" and
			// "a(Version-3).txt".
			Collections.sort(list, new Comparator<BackupFile>(){
				@Override
				public int compare(BackupFile c1, BackupFile c2) {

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
		for(BackupFile backupFile : list){
			String mapKey = backupFile.getFilePath() + backupFile.getFileName();
			if(fileVersionMapTemp.containsKey(mapKey)){
				Long versionVal = fileVersionMapTemp.get(mapKey);
				fileVersionMapTemp.remove(mapKey);
				versionVal++;
				fileVersionMapTemp.put(mapKey, versionVal);
				String newFileName = null;
				// The suffix goes before the last dot: "archive.tar.gz" becomes
				// "archive.tar(Version-2).gz". A name without an extension, such as "README",
				// becomes "README(Version-2)".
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
			// Gateway images are ordered by client-modified time and keyed by devicePath, not
			// filePath.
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
			String backupId = backupFile.getId();
			String fileName = backupFile.getFileName();
			String folderPath = backupFile.getFilePath();
			List<ChunkFile> chunkFileList = backupFile.getChunkFiles();
            //Let's sort the chunks
			Collections.sort(chunkFileList,new Comparator<ChunkFile>()
			{
				@Override
				public int compare(ChunkFile d1, ChunkFile d2) {
					return d1.getFileName().compareTo(d2.getFileName());
				}

			});
			
			BufferedInputStream inputStream = null;

			List<String> nameList = new ArrayList<String>();
			logger.debug(backupFile.getFileName()+"@#@#@#@##### Writing outside to stream ....download count>>"+downloadedCountTemp);

			boolean isChunksDownloaded = false;

			for (final ChunkFile chunkFile : chunkFileList) {
				File decryptedFile = null;
				String saltKey = null;
				ChunkDetail chunkDetail = null;
				// The flag is reset for every chunk, so after the loop it reflects only the last
				// chunk. The file is counted further down only if its final chunk was written.
				isChunksDownloaded = false;
				try {

					// Log the chunk md5. It will help in debugging.
					String md5 = chunkFile.getMd5();
					logger.debug("##batch id >>>>" + restoreId + " MD5 for chunk Fiile $$$$$>>>>>>>>>>>>>>>" + md5);
					if (StringUtils.isEmpty(md5)) {
						logger.debug("Inside Getting md5 from file name");
						md5 = getMd5FromFileName(chunkFile.getFileName());
						logger.debug("##batch id >>>>" + restoreId + " md5 after filter from filename>>>>" + md5);
						chunkFile.setMd5(md5);
					}
					String dedupVal = this.getDedupValue(userName);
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
						if(StringUtils.isEmpty(chunkDetail.getContainerName()) && !StringUtils.isEmpty(chunkDetail.getProductType()) && !chunkDetail.getProductType().equals("SYNC"))
						{
							chunkDetail.setContainerName(userName.toLowerCase());
						}
					}
					
					logger.debug("##batch id >>>>" + restoreId + chunkFile.getFileName() + "...md5...."
							+ chunkFile.getMd5() + "....CLOUD CHUNK NAME>>>>>>>>>" + chunkDetail.getCloudChunkName());
					StringBuilder fileNameToDownload = new StringBuilder(chunkDetail.getCloudChunkName());
					// The dot count of the cloud chunk name decides the stored object name. For
					// example, "abc" for backup "66f0" becomes "abc.66f0", and "part1.abc" in a
					// three-chunk file becomes "part1.abc.66f0". Any other name with dots is used
					// as is.
					int occurance = StringUtils.countMatches(fileNameToDownload.toString(), ".");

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
					// The key is derived before the download so the replica fallback in the 404
					// handler has one. It is still null if the failure happened earlier in this
					// block.
					saltKey = this.getEncryptOrDecryptKey(cloudId, chunkFile.getUploadedTimeStamp(), chunkProductType);
					// When the helper reports this cloud setting, the raw cloud chunk name is
					// requested and the backup-id suffix is ignored.
					boolean isGDEnabled = isGDEnabled(cloud.getCloudCustomisableDetails());
					String fileToDownload = fileNameToDownload.toString();
					if(isGDEnabled)
					{
						fileToDownload =  chunkDetail.getCloudChunkName();
					}
					inputStream = downloadFileFromCloud(cloud, restorePath, fileToDownload, userName,
							cloudName, deviceUUID, element, chunkFile, backupFile, chunkDetail.getContainerName(), chunkDetail.getUserName().toLowerCase(), chunkDetail);
					
					// A null stream for a multi-chunk file whose chunk name has exactly one dot
					// falls back to rebuilding the file from the cloud. On success the loop
					// continues and skips the decrypt step below. On failure an empty part is sent
					// and the rest of this file's chunks are dropped.
					if (inputStream == null && (occurance == 1 && chunkFileList.size() > 1)) {
						logger.debug("##batch id >>>>" + restoreId + " Before writeDatatoStream bruteForceRestoreFromCloud... ");
						decryptedFile = bruteForceRestoreFromCloud(cloud, cloudName, userName, backupFile, nameList,
								saltKey, fileName, folderPath, element, restorePath, device);
						if (decryptedFile == null) {
							addHeadersInMultiPart(response, downloadedCountTemp, path, backupFile, chunkFile, "true",
									skipValue, isEncodedEnabled);
							sendEmptyContents(response);
							break;
						}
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

					// Only a 404 starts the replica search. Other codes fall through to the
					// null-stream check below. nameList collects names of chunks already written
					// and is emptied before the search.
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

				// With no stream, the part headers are followed by an empty body. The remaining
				// chunks of this file are skipped, but the closing part below is still written.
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

				// The decrypt identity is settled in a fixed order. Start with the login user and
				// product "backup". A chunk whose container matches the fixed container name,
				// ignoring case, or whose product type is "SYNC", switches to "sync" and the fixed
				// user value. The key is derived from this product type before the container rules
				// below run.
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
				// A missing key aborts the whole restore with code 400.
				if (saltKey == null) {
					throw new ParacloudBackupException("Azure download error while get decrypt key", 400);
				}
				// When a chunk lives in a container other than the login user's, it is decrypted
				// as that chunk's owner. The detail's user name is used when present, otherwise
				// the container name.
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
				// This repeats the fixed-container check from above so that it wins over the
				// container-owner rule just before it. The product type set here comes after the
				// key is derived, but the check above already chose "sync" under the same
				// condition.
				if(chunkDetail != null && "ZallaVia".equalsIgnoreCase(chunkDetail.getContainerName()))
				{
					productType = "sync";
					decryptUserName = "d8e87c0927539672f54462c837be0b7f";
				}
				logger.debug("##batch id >>>>" + restoreId + " close shield input stream decrypt username>>>>>>"+ decryptUserName+ " ..product type:"+productType);
				decryptedFile = this.getDecryptedFile(cloudName, saltKey, deviceUUID, chunkFile.getFileName(),
						inputStream, decryptUserName, restorePath, chunkFile, cloudId,chunkDetail);
				// A null decrypt result stops this file without writing an empty part, unlike the
				// other failure paths.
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

			// Each file adds one to the running count, and only here. The chunk loop does not add
			// per chunk.
			if (isChunksDownloaded) {
				downloadedCountTemp++;
			}

			// The closing part for the file carries isChunk "false" and an empty ChunkFile, which
			// marks the end of this file in the stream.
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
		for (BackUpImage pgBkp : pgBkpList) {
			String backupId = pgBkp.getId().toString();
			logger.debug(
					"##batch id >>>>" + restoreId + backupId + " NEW LOGIC pgBkpList blukrypt gateway .........." + pgBkp.getGatewayName());
			// Each gateway backup gets its own factory with a 15-second connect timeout, and
			// converters able to read the JSON FileInfo.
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
			// The gateway reads backupId and cloudName from headers. The body text is sent with a
			// GET.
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
			// A gateway failure or empty body falls back to the stored record from
			// getPgFileFromMongo.
			if(fileInfo == null)
			{
				logger.debug( " File from mongo new Table........ ");
				fileInfo = utilService.getPgFileFromMongo(cloudId, cloudName, backupId, true);
			}
			logger.debug(url + " fileinfo recieved ....... " + fileInfo);
			if (fileInfo != null) {
				logger.debug("##batch id >>>>" + restoreId + pgBkp.getFileName()
						+ " pgBkp file meta info recieved .... " + fileInfo.getId());
				fileInfo.setFileName(pgBkp.getFileName());
				List<String> chunkFileList = fileInfo.getChunkFiles();
				// Let's sort the chunks
				Collections.sort(chunkFileList);

				// An access time of 0 counts as absent, and the accessTime header is then left out
				// of the closing part.
				if(pgBkp.getAccessTime() != 0)
					fileInfo.setAccessTime(pgBkp.getAccessTime());

				fileInfo.setUploadedTimestamp(pgBkp.getLastClientModifiedTime());
				logger.debug(
						"##batch id >>>>" + restoreId + "@#@#@#@##### Writing outside to stream ....download count>>" + downloadedCountTemp);

				// Gateway chunk folder: prefix, deviceUUID, an optional batch-id segment, then
				// "chunk".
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
					// Only names starting with "part" lose their last extension, so "part2.ab12"
					// is fetched as "part2". The md5 is derived earlier from the full name.
					if (!StringUtils.isEmpty(chunkName) && chunkName.startsWith("part")) {
						int endIndex = chunkName.lastIndexOf('.');
						if (endIndex != -1) {
							chunkName = chunkName.substring(0, endIndex);
						}
					}
					String filePath = chunkFilePath + "/" + chunkName;
					// Byte-oriented converters and an octet-stream Accept header are used for raw
					// chunk bytes.
					restTemplate = new RestTemplate(reqFactory);
					messageConverters = new ArrayList<HttpMessageConverter<?>>();
					messageConverters.add(new ByteArrayHttpMessageConverter());
					messageConverters.add(new StringHttpMessageConverter());
					messageConverters.add(new ResourceHttpMessageConverter());
					messageConverters.add(new SourceHttpMessageConverter<Object>());
					messageConverters.add(new AllEncompassingFormHttpMessageConverter());
					restTemplate.setMessageConverters(messageConverters);

					headers = new HttpHeaders();
					headers.add("filePath", filePath);
					headers.setAccept(Arrays.asList(new MediaType[] { MediaType.APPLICATION_OCTET_STREAM }));
					entity = new HttpEntity<String>("parameters", headers);
					url = "https://" + pgBkp.getGatewayName()+"/BluKryptBuilder/download/frompg/";
					logger.debug("##batch id >>>>" + restoreId + " downloadpgBkpList pg url .............." + url);
					try {
						ResponseEntity<byte[]> resultObj = restTemplate.exchange(url, HttpMethod.GET, entity,
								byte[].class, "1");
						
						byte[] bytes =  resultObj.getBody();
						
						// A 204 from the gateway means it does not hold this chunk. The chunk
						// detail is then looked up by md5, exact user name first and then ignoring
						// case, and the chunk is fetched from cloud storage. Without a detail
						// nothing is written for the chunk.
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
								// Chunks recovered from the cloud are decrypted as the user who
								// owns the container, with a "backup" key.
								User user = utilService.getUserInfoByName(cloudId, chunkDetail.getContainerName());
								File decryptedFile = getDecryptedFile(cloudName, saltKey, backupFile.getDeviceUUID(),
										chunkFile.getFileName(), inputStream, user.getUserName(), restorePath, chunkFile, cloudId,chunkDetail);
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
							// Both outcomes continue, so the break after the try block is reached
							// only after an exception. In that case an empty part is written and
							// this file stops.
							continue;
						}
						else {
							InputStream input = new ByteArrayInputStream(bytes);
							addHeaderFieldsToMultiPartFrFilesInPG(response, downloadedCountTemp, path, fileInfo, md5,
									skipValue, isEncodedEnabled);
							// This overload's return value is not added to the count. The file is
							// counted once after the chunk loop.
							writeDataToStream(response, path, fileInfo, chunkName, filePath, input);
							isChunksDownloaded = true;
							continue;
						}
					} catch (Exception e) {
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
					break;
				}

				if (isChunksDownloaded) {
					downloadedCountTemp++;
				}
				// Closing part for a gateway file: boundary line, disposition, encoded name and
				// path (both from filePath), client-modified time, optional access time, empty
				// md5, isAChunkFile false, and the running count.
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
						// A client disconnect is recognised by the cause's simple class name. It
						// clears the working files under the device path and aborts the restore.
						// Other errors close the response output stream.
						String simpleName = e.getCause().getClass().getSimpleName();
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
		
			// Images with neither gateway nor storage place are looked up on every configured
			// gateway in turn, skipping blank names. The first gateway that returns a FileInfo is
			// also used for that image's chunk downloads.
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
				// Unlike the gateway loop, the owner's user name is sent as well, since the backup
				// id alone is looked up across all gateways.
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

				// If no gateway answers, the image is skipped and nothing is written for it.
				if (fileInfo != null) {
					logger.error("##batch id >>>>" + restoreId + fileInfo.getFileName()
							+ " file meta info recieved .... " + fileInfo.getId());
					List<String> chunkFileList = fileInfo.getChunkFiles();
					// Let's sort the chunks
					Collections.sort(chunkFileList);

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
							if (!resultObj.getStatusCode().equals(HttpStatus.NO_CONTENT)) {
								byte[] bytes = resultObj.getBody(); 
								InputStream input = new ByteArrayInputStream(bytes);
								// Here the header helper's return value replaces the running
								// count. Exceptions are logged and the next chunk is tried, where
								// the gateway loop above stops the file.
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
											user.getUserName(), restorePath, chunkFile, cloudId,chunkDetail);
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
							continue;
						}
					}
					// One increment per file that had at least its last chunk written. The closing
					// header helper's return then becomes the count.
					if (isChunksDownloaded) {
						downloadedCountTemp++;
					}
					downloadedCountTemp = addHeadersInMultiPartForFilesInOthrPG(response, downloadedCountTemp, path,
							pgBkp, fileInfo, skipValue, isEncodedEnabled);
				}
			}

		  // The count as last updated by the loops and the header and data helpers.
		  return downloadedCountTemp;
	}

	/**
	 * Both paths are made canonical, which resolves ".." segments and symbolic links. The target
	 * must then start with the base plus a separator. A target equal to the base itself therefore
	 * fails, as does any canonicalisation IOException.
	 */
	private static boolean isWithinDirectory(String baseDir, String target) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String child = new File(target).getCanonicalPath();
			// The separator is added only when missing. For example, base "/data/up" becomes
			// "/data/up/", so "/data/upload2/x" is rejected while "/data/up/d1/x" passes.
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return child.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	
}
