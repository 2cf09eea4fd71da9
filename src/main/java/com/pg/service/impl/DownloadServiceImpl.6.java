package com.pg.service.impl;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.SyncFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.CloudSupportService;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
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
	private FileDao fileDao;
	
	@Autowired
	private UtilService utilService;

	
	@Autowired
	private CloudSupportService cloudSupportService;

	
	@Autowired
	private SyncDownloadService syncDownloadService;

	@Autowired
	private SyncFileDao syncFileDao;

	/**
	 * Reads with cloud id 1 whatever the cloud. Chunks are converted one by one into the pg
	 * ChunkFile type, and the copied list is cleared and refilled so it holds only the converted
	 * chunks. The stored record and its chunk list must be non-null.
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
		backupFile.getChunkFiles().clear();
		backupFile.getChunkFiles().addAll(chunkList);
		return backupFile;
	}


	/**
	 * The chunk is copied into a new pg ChunkFile first, so the service works on the copy and not
	 * on the caller's object.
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
		BufferedInputStream inputStream = cloudSupportService
				.downloadFile(cloud, restorePathDir, fileNameToDownload, userName, deviceUUID, containerName, pgChunkFile,false,backupFile,fileStatusElement,folderName,chunkDetail);
		return inputStream;
	}
	
	/**
	 * Returns null when the image is null or has no chunks, so callers must check for null.
	 * Otherwise the id becomes backupId, devicePath becomes filePath, and lastClientModifiedTime
	 * becomes the upload timestamp.
	 */
	private BackupFile convertBkpImageToBackupFile(BackUpImage backUpImage) {
	       BackupFile backupFile = new BackupFile();
	       if(backUpImage!=null && !CollectionUtils.isEmpty(backUpImage.getChunkFiles())){
	       BeanUtils.copyProperties(backUpImage, backupFile);
	       backupFile.setBackupId(backUpImage.getId());
	       backupFile.setFilePath(backUpImage.getDevicePath());
	       
	       // An access time of 0 is taken as unset and does not override the copied value.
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
	       backupFile.setChunkFiles(new ArrayList<ChunkFile>());
	       backupFile.setChunkFiles(pgChunkFiles);
	       return backupFile;
	       }
	       return null;
	}
	
	

	/**
	 * Writes a fixed text body in place of file content.
	 */
	private void sendEmptyContents(HttpServletResponse response) throws IOException {
		response.getOutputStream().write("file is not in pg".getBytes());
		response.getOutputStream().flush();
	}

	/**
	 * Returns the text after the last dot for occurance 1 or more, and "" for 0 or less. For
	 * example "a.b.123" gives "123". A name without a dot is returned whole, since lastIndexOf
	 * gives -1 and the substring starts at 0.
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
		FileInfo fileInfo=null;
		BackupFile backupFile = null;
		String userName = downloadFileTO.getUserName();
		DownloadTO downloadTO = new DownloadTO("");
		boolean isSync = false;
		int cloudId = cloud.getCloudId();

		// The device UUID is stored on the request only when found, so a UUID already there is not
		// erased by a null lookup.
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
		
		if ((backupFile == null || CollectionUtils.isEmpty(backupFile.getChunkFiles()) )) {
			logger.debug("..download fromPG...");
			fileInfo=fileDao.getFileFromPG(userName, cloudName, downloadFileTO.getBackupID(), isSync);
			
			String backupId = backupFile.getId().toString();
			logger.debug(backupId+" NEW LOGIC pgBkpList blukrypt gateway .........." + backupFile.getGatewayName());
			final HttpComponentsClientHttpRequestFactory requestFactory = HttpClientUtil.getHttpRequestFactory();
			// Connect timeout is 15000 ms, i.e. 15 s. No read timeout is set here, so a slow chunk
			// transfer is not cut off by this factory.
			requestFactory.setConnectTimeout(15000);
			  RestTemplate restTemplate = new RestTemplate(requestFactory);
		        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		        messageConverters.add(new MappingJackson2HttpMessageConverter());
		        messageConverters.add(new ByteArrayHttpMessageConverter());
		        restTemplate.setMessageConverters(messageConverters);
		        HttpHeaders headers = new HttpHeaders();
		        headers.add("backupId", backupId);
		        headers.add("cloudName", cloudName);
		        // This is a GET, so backupId and cloudName travel as headers; the "parameters"
		        // body is only a placeholder.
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
		        	// Mongo is used when the gateway call throws or returns an empty body. No
		        	// chunks are streamed in that case.
		        	if (fileInfo == null) {
						logger.debug(" File from mongo new Table........ ");
						fileInfo = utilService.getPgFileFromMongo(cloudId, cloudName,
								backupId, true);
					}else{
						logger.debug(url +" fileinfo recieved ....... "+fileInfo);
			             logger.debug("##batch id >>>>"+backupFile.getFileName()+" pgBkp file meta info recieved .... "+fileInfo.getId());
			             fileInfo.setFileName(backupFile.getFileName());
			             List<String> chunkFileList = fileInfo.getChunkFiles();
			             // Chunks are streamed in this sorted order, which is plain string order,
			             // so "part10" comes before "part2".
			             Collections.sort(chunkFileList);
						
						String deviceTempPath = PCHelperConstant
								.getPropertyFileValueDefaultUploadPath(cloudName)
								+ (fileInfo.getDeviceUUID());
						 
						 String batchId = fileInfo.getBatchId();
						 // With a batch id, chunks sit one folder deeper:
						 // <uploadPath><deviceUUID>/<batchId>/chunk.
						 if(!StringUtils.isEmpty(batchId))
						 deviceTempPath = PCHelperConstant
									.getPropertyFileValueDefaultUploadPath(cloudName)
									+ (fileInfo.getDeviceUUID()) +GeneralHelperConstant.CLOUD_PATH_SEPARATOR+ batchId;
						 
							final String chunkFilePath = deviceTempPath
									+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR +
									"chunk";
							
		             String fileInfoFileName = fileInfo.getFileName();
					Long filesize = fileInfo.getSize();
					response.addHeader("Pragma", "public");
					response.addHeader("Expires", String.valueOf(200));
					response.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0"); // HTTP 1.1
	

					String encodedFilename =fileInfoFileName;
					try {
						// URLEncoder does form encoding, where a space becomes "+", so it is
						// turned into %20 for a header file name.
						encodedFilename = URLEncoder.encode(
								fileInfoFileName, "UTF-8").replace("+",
								"%20");
						// Firefox gets the RFC 5987 filename* form, Chrome the bare
						// percent-encoded name, and other browsers the raw name in quotes.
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
						response.addHeader("Content-Length", String.valueOf(filesize));
						response.addHeader("filename", fileInfoFileName);
						response.addHeader("Content-Transfer-Encodingsdasda", "binary");
						response.setContentType("application/octet-stream");
				             
					
						for(String chunkName : chunkFileList){
						         logger.debug(chunkFilePath+" file from pg.................."+chunkName);
					    // "part" chunk names lose their extension before the path is built
					    if (!StringUtils.isEmpty(chunkName) && chunkName.startsWith("part")) {
					        // For example "part3.dat" becomes "part3", and "part3.a.b" becomes
					        // "part3.a"; a name with no dot is kept whole.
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
					            writeDataToStreamFromPg(response,bytes, fileInfo);
						} 	        
				} catch (Exception e) {
					logger.trace(""+e);
					logger.error(""+e.getMessage());
					
				}
		       
		        	}
		
		}
		// Once PG metadata is found, from the gateway or from Mongo, only the size is returned and
		// the cloud download below is skipped. In the Mongo case nothing has been written to the
		// response.
		if (fileInfo != null) {
			downloadTO.setSize(fileInfo.getSize());
			return downloadTO;
		}
		
		// sizeInBytes wins when set and non-zero; otherwise size is reported as is.
		if (backupFile.getSizeInBytes() != null && backupFile.getSizeInBytes() != 0) {
			downloadTO.setSize(backupFile.getSizeInBytes());
		} else {
			downloadTO.setSize(backupFile.getSize());
		}
		downloadFromCloudForPortal(backupFile, downloadFileTO, response, cloud,browserType);
		return downloadTO;
	}	

	/**
	 * Each chunk is gzipped on its own when the file is compressed, so every chunk gets a fresh
	 * GZIPInputStream. The response stream is flushed but never closed, so later chunks append to
	 * it. Errors are logged and swallowed, and the caller's loop goes on to the next chunk.
	 */
	private void writeDataToStreamFromPg(final HttpServletResponse response,final byte[] bytearr,final FileInfo fileInfo) {
		try { 
            logger.debug("Sending file " + fileInfo.getFileName());
           InputStream fif = new ByteArrayInputStream(bytearr);
           logger.debug("$$$$$ isCompressed>>>>"+fileInfo.isCompressed());
           if(fileInfo.isCompressed())
        	   fif=new GZIPInputStream(fif);
           		
           int buff; 
           final byte b[] =new byte[4096];
           // Copies in 4096-byte blocks, writing only the count actually read.
           while ((buff = fif.read(b)) != -1) {
        	   response.getOutputStream().write(b, 0, buff);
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
	 * Streams a backup file from cloud storage to the portal response. Headers are set before any
	 * bytes, because they cannot change once the body is committed.
	 */
	private void downloadFromCloudForPortal(BackupFile backupFileTemp,
			DownloadFileTO downloadFileTO, HttpServletResponse response,
			Cloud cloud, String browserType) {
		
		String saltKey = null;
		BackupFile backupFile = backupFileTemp;
		String cloudName = downloadFileTO.getCloudName();
		String userName = downloadFileTO.getUserName();
		String deviceUUID = downloadFileTO.getDeviceUUID();
		// The header file name is read here, before a sync record with a dedup id replaces
		// backupFile, so the download keeps the name the user asked for while the bytes come from
		// the deduplicated source record.
		String fileName = backupFile.getFileName();
		boolean isSync=downloadFileTO.isSync();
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
				// Sync downloads always use size. Other downloads prefer sizeInBytes when it is
				// set and non-zero.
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
					// With no byte size, size is treated as kilobytes and rounded up by one block,
					// e.g. size 3 gives a Content-Length of (3 + 1) * 1024 = 4096.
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
				
					// fileExists goes in as true. A false result triggers the md5 parent lookup
					// below, and only for sync downloads.
					fileExists = syncDownloadService.downloadFileFromCloudForPortal(
						cloud, cloudName, userName, backupFile, nameList, saltKey, response, fileExists, isSync);
        		        		  
				if(!fileExists && downloadFileTO.isSync()){
					// Fresh list so names gathered on the failed attempt don't carry into the
					// retry.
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

	@Override
	public File getDecryptedFileForPortal(final String cloudName,
			final String saltKey, final String deviceUUID,
			final String fileName, final BufferedInputStream inputStream,
			final String userName, final String deccryptPath,
			final ChunkFile chunkFile, final int cloudId, final ChunkDetail chunkDetail) {
		return getDecryptedFile(cloudName, saltKey, deviceUUID, fileName,
				inputStream, userName, deccryptPath, chunkFile, cloudId,chunkDetail);
	}

	/**
	 * Matches the license name without regard to case. Null entries are skipped, but a null list
	 * throws.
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
	 * Always prefixed with "fileName:". When encoding is on, the name is Base64 of its UTF-8
	 * bytes, e.g. "a b" gives "fileName:YSBi". If encoding fails, the plain form is kept.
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
	 * Same rule as the file name, with a "filePath:" prefix.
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
	 * Java always supports UTF-8, so the fallback that returns the unencoded input is not reached
	 * in practice.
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
	 * Unlike the file download, an empty UUID is also left off the request.
	 */
	@Override
	public DownloadTO downloadBackupFolderForPortal(
			final DownloadFileTO downloadFileTO, final Cloud cloud,
			final HttpServletResponse response, final String browserType) {
		String userName = downloadFileTO.getUserName();
		int cloudId = cloud.getCloudId();
		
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
	 * Always returns the given DownloadTO. Errors from the zip download are only logged, so the
	 * caller cannot tell a failure from success.
	 */
	DownloadTO downloadZipFileFromCloudForPortal(
			DownloadFileTO downloadFileTO, HttpServletResponse response,
			Cloud cloud, String browserType, DownloadTO downloadTO,Device device) {
		try {
			downloadZipFileFromCloudForPortal(cloud,response, downloadFileTO, downloadTO,device);
		} catch (Exception e) {
			logger.error("Exception" + e.getMessage());
		}
		return downloadTO;
	}
}
