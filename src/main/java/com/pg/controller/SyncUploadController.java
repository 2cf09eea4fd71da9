/*
 * Receives file uploads over HTTP from devices and from a portal, stores the content through
 * ChunkableUploadService, records a sync revision and file info, and adds a search index row.
 * Device uploads arrive in three shapes: a single multipart file, a sequence of chunk requests
 * that ends in uploadFileExternalStorage, and one raw body of many parts split on a fixed
 * boundary, each part handled by upload. Each upload path compares the declared size with free
 * space on the mount point before storing anything and answers 507 when it does not fit. The
 * multipart, external-storage and portal paths also check a per-user quota and answer 449. Results
 * go back mainly as status codes and a few response headers, and the portal path also returns the
 * element in a json view; exceptions that reach a handler's catch block are logged and answered
 * with 500.
 */
package com.pg.controller;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SearchIndex;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.SyncFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncUploadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Sync Upload controller to upload files from devices and the portal.
 */
@Controller
public class SyncUploadController extends BaseController {

  /**
   * Class-wide logger; catch blocks log the whole exception at trace and only its message at
   * error.
   */
  private static Logger logger = LoggerFactory
      .getLogger(SyncUploadController.class);

  /**
   * Saves file info for a finished sync upload, removes the sync file when that save fails, and
   * looks up or deletes backup files for the delete endpoint.
   */
  @Autowired
  private UploadService uploadService;

  /**
   * Looks up the cloud record, checks the sync quota, adds search index rows, and records or
   * deletes revisions and sync totals.
   */
  @Autowired
  private UtilService utilService;

  /**
   * Writes upload content, whole or one chunk at a time, and cancels an unfinished portal upload.
   */
  @Autowired
  private ChunkableUploadService chunkableUploadService;

  /**
   * Creates the sync revision that links a stored file to its consolidated image.
   */
  @Autowired
  private SyncUploadService syncUploadService;

  /**
   * Log message fragments shared by several handlers; they are written only to the logger and
   * never sent to the client.
   */
  private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";
  private static final String AFTER_INSERT_ENTRY_FOR_SYNC = "  After insertEntryForSync ...";
  private static final String UNABLE_TO_GET_BACKUPID_FROM_EBMS = "Unable to get backupid from EBMS .. ";
  private static final String END_OF_ADD_SEARCH_INDEX = " End of Add search index ..........................";
  private static final String ERROR_WHILE_WRITE_CHUNK_FILES = "@@@@ Error while trying to write chunk files  ";
  private static final String END_OF_SAVE_TO_ONE_DRIVE = "End of save to one drive  ";
  /**
   * Device id used when a portal request carries none; it is also the deviceUUID sent to the
   * remote insert when the request has no value.
   */
  private static final String PORTAL = "Portal";

  /**
   * Upload the file to fileserver<p>
   * In this method for each file upload
   * <li>checks the free space on the server
   * <li>uploads the file stream through the chunkable upload service
   * <li>inserts the sync entry and saves the file info
   * <li>adds the file to the search index
   * 
   * @param request
   * @param httpResponse
   */
  @RequestMapping(value = "/sync/upload/file/", method = RequestMethod.POST)
  public void uploadFileLatest(HttpServletRequest request,
      HttpServletResponse httpResponse) {
    // The steps run in order: the content is stored under indexPath before the revision is
    // inserted, and file info is saved only once a revision exists. The fileMD5 checksum serves as
    // the only chunk name, the chunk file name and the md5, so a whole file is stored as a single
    // chunk. A failure at any step falls to the catch block and becomes 500.
    logger.debug("@@@Inside sync file upload ....  ");
    try {
      BluKryptElement bluKryptElement = getBluKryptElementValues(request);
      logger.debug("@@@before calling check machine storage......");
      // Read as a request parameter here; an absent or empty value counts as zero bytes, and a
      // non-numeric one throws and ends in 500.
      String fileSizeInString = request.getParameter("file-size");
      boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
      if (isMachineStorageReached) {
        httpResponse.setStatus(507);
        logger.error(bluKryptElement.getUserName()
            + USER_STORAGE_LIMIT_REACHED);
        return;
      }
      
      // The cast throws ClassCastException, answered by 500, when the request was not parsed as
      // multipart.
      MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
      MultipartFile file = multipartHttpServletRequest.getFile("file");
      InputStream inputStream = file.getInputStream();
      String checkSum = request.getParameter("fileMD5");
      
      ChunkFileElement chunkFileElement = new ChunkFileElement();
      List<String> list = new ArrayList<String>();
      list.add(checkSum);
      chunkFileElement.setFileChunks(list);
      chunkFileElement.setFileCompletePath(bluKryptElement
          .getFileCompletePath());
      chunkFileElement.setFileName(checkSum);
      chunkFileElement.setMd5checksum(checkSum);
      chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
      // fsPath contains the current date and time, so two uploads of the same checksum get
      // different paths; it is reused below for the search index, so both must come from this one
      // call.
      String fsPath = getFsPath(checkSum);
      String indexPath =
          getPropertyFileValueZallaviaFolderBasePath(bluKryptElement
              .getCloudName())
              + "ZallaVia"
              + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
              + fsPath;
      // The batch id is null for single-file uploads; only the multipart path passes one.
      uploadFile(bluKryptElement,inputStream, chunkFileElement, indexPath, null);
      httpResponse.setStatus(HttpServletResponse.SC_OK);
      if (CollectionUtils.isEmpty(list)) {
        list.add(checkSum);
      }
      // Cloud id 1 is fixed for device uploads and is passed both to the revision insert and to
      // removeSyncFile.
      int cloudId = 1;
      logger.debug("  Before insertEntryForSync ..."
          + bluKryptElement.getFilePath());
      // insertEntryForSync returns null when the sync service throws; the next line then throws
      // NullPointerException, which the catch turns into 500.
      FileRevision revision =
          insertEntryForSync(cloudId, request, bluKryptElement);
      String syncRevisionId = revision.getId().toString();
      ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
      String consolidatedImageId = consolidatedImage.getId().toString();

      logger.debug(consolidatedImageId + AFTER_INSERT_ENTRY_FOR_SYNC
          + syncRevisionId);

      if (syncRevisionId != null) {
        FileInfo fileInfo =
            getFileInfo(bluKryptElement, syncRevisionId, list);
        // The size recorded comes from the request element, not from the stored content.
        fileInfo.setSize(bluKryptElement.getFileSize());
        fileInfo.setMd5(checkSum);
        boolean uploadSuccess =
            uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
                bluKryptElement.getGatewayName(), fileInfo);
        // A failed save removes the revision and its consolidated image again, so no revision is
        // left without file info.
        if (!uploadSuccess) {
          uploadService
              .removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
          logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
          httpResponse.setStatus(500);
        } else {
          httpResponse.setStatus(HttpServletResponse.SC_OK);
        }
      } else {
        logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
        httpResponse.setStatus(500);
      }
      // This runs after either branch, so the search index row is added even when the status was
      // just set to 500.
      SearchIndex index =
          formSearchIndex(1, bluKryptElement, consolidatedImage.getId(),
              consolidatedImage.isMiniCloud(), fsPath);
      utilService.addFileToTable(index, bluKryptElement.getCloudName());
      logger.debug(END_OF_ADD_SEARCH_INDEX);
      // The request stream is closed last, after every service call has finished with it.
      closeInputStreamIfExists(request);
    } catch (Exception e) {
      httpResponse.setStatus(500);
      logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
      logger.trace("" + e);
    }
    logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
  }

  /**
   * Pass-through to the chunkable upload service; the next-chunk name that service returns is not
   * passed back, so callers learn of a failure only through an exception.
   */
  private void uploadFile(BluKryptElement bluKryptElement, InputStream inputStream,
      ChunkFileElement chunkFileElement, String indexPath, String batchId) {
    chunkableUploadService.uploadChunkableFileForSync(bluKryptElement,inputStream, chunkFileElement, indexPath, batchId);
  }
  
  /**
   * Portal variant that also hands over the file's temp path; the caller collects the values of
   * the returned map as the chunk checksums.
   */
  private Map<String, String> uploadFileUsingPortal(String cloudName,
      BluKryptElement bluKryptElement, InputStream inputStream,
      ChunkFileElement chunkFileElement, String indexPath, String fileTmpPath) throws InterruptedException {
      
    return  chunkableUploadService.uploadChunkableFileForSyncPortal(cloudName,bluKryptElement,inputStream,chunkFileElement,true, indexPath,fileTmpPath);
  }

  /**
   * Uploads the chunk only when backupId is empty and then returns the service's next-chunk name.
   * With a backupId present nothing is uploaded and the given name, "-1" from the caller, comes
   * back unchanged, which makes the caller complete the file. Example: backupId "" with a service
   * answer of "part2" returns "part2"; backupId "b1" returns "-1".
   */
  private String checkNWThrottleAndUploadFileForChunks(
      BluKryptElement bluKryptElement, InputStream inputStream,
      ChunkFileElement chunkFileElement, String backupId,
      String nextChunkFileName) throws InterruptedException {
    String nextChunkFileNameTemp = nextChunkFileName;
    if(StringUtils.isEmpty(backupId)){
       nextChunkFileNameTemp = chunkableUploadService.uploadChunkableFileForSync(bluKryptElement,
            inputStream, chunkFileElement, null, null);
    }
    return nextChunkFileNameTemp;
  }
  

  /**
   * This method saves a chunked file part. When no further chunk is expected
   * ("-1"), the file entry is completed through uploadFileExternalStorage.
   * 
   * @param request
   * @param httpResponse
   */
  @RequestMapping(value = "/sync/upload/file/chunks/", method = RequestMethod.POST)
  public void uploadFileChunks(HttpServletRequest request,
      HttpServletResponse httpResponse) {
    // Each request carries one chunk; the nextChunk response header tells the client which chunk
    // to send next, and "-1" means none remain and the file entry was completed within this same
    // request.
    try {
      logger.debug("Entering uploadFileChunks ......  ");
      BluKryptElement bluKryptElement = getBluKryptElementValues(request);
      MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
      // If the file part cannot be read the stream stays null and is still passed on; the handler
      // does not stop here.
      InputStream inputStream = null;
      try {
        MultipartFile file = multipartHttpServletRequest.getFile("file");
        inputStream = file.getInputStream();
      } catch (IOException e) {
        logger.error("Error trying to get inpustream " + e.getMessage());
        logger.trace("" + e);
      }
      ChunkFileElement chunkFileElement =
          getChunkFileElementFromRequestHeader(request);
      String backupId = request.getParameter("backupId");
      String originalFileName = request.getParameter("originalFileName");
      bluKryptElement.setFileName(originalFileName);
      // Starts at "-1" so that a request skipping the upload because it already has a backupId is
      // treated as the last chunk.
      String nextChunkFileName = "-1";
      
      String fileSizeInString = request.getParameter("file-size");
      boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
      if (isMachineStorageReached) {
        httpResponse.setStatus(507);
        logger.error(bluKryptElement.getUserName()
            + USER_STORAGE_LIMIT_REACHED);
        return;
      }

      // The storage check above has to run before this call, because this call writes the chunk.
      nextChunkFileName =
          checkNWThrottleAndUploadFileForChunks(bluKryptElement,
              inputStream, chunkFileElement, backupId, nextChunkFileName);
      logger.debug(" NEXT CHUNK file name  ...." + nextChunkFileName);
      // 200 is set first; uploadFileExternalStorage may then replace it with 507, 449 or 500.
      httpResponse.setStatus(HttpServletResponse.SC_OK);
      if("-1".equals(nextChunkFileName)){
        uploadFileExternalStorage(request,httpResponse);
      }
      
      // The header is set even when completion failed, so a client has to read the status as well.
      httpResponse.setHeader("nextChunk", nextChunkFileName);
      closeInputStreamIfExists(request);
    } catch (Exception e) {
      httpResponse.setStatus(500);
      logger.trace("" + e);
      logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e);
    }
    logger.debug("@@@@ End of Uploading all chunks file drive  ");
  }
 
  
  
  
  /**
   * Completes a chunked upload; it has no request mapping and is reached from uploadFileChunks
   * once the last chunk is in. It checks machine space again, asks the remote service whether the
   * user's quota is reached, inserts the revision, and saves file info listing every chunk name.
   */
  public void uploadFileExternalStorage(HttpServletRequest request,
      HttpServletResponse httpResponse) {
    logger.debug("Entering uploadFileChunks ......  ");
    try {
      BluKryptElement bluKryptElement = getBluKryptElementValues(request);
      
      // fileChunkNames is comma separated, so "c1,c2,c3" gives three chunk entries; an absent
      // parameter makes split throw and the request ends in 500.
      String fileChunkNames = request.getParameter("fileChunkNames"); 
      List<String> list = new ArrayList<String>(
          Arrays.asList(fileChunkNames.split(",")));
     
      logger.debug("check machine storage info..........................");
      
      String fileSizeInString = request.getParameter("file-size");
      boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
      if (isMachineStorageReached) {
        httpResponse.setStatus(507);
        logger.error(bluKryptElement.getUserName()
            + USER_STORAGE_LIMIT_REACHED);
        return;
      }
      
      // Remote quota check; it answers false when the call fails, so a network error lets the
      // upload continue.
      boolean isUserStorageLimitReached = checkIfUserStorageLimitReached(
          request, bluKryptElement.getCloudName(), bluKryptElement.getUserName());
      if (isUserStorageLimitReached) {
        httpResponse.setStatus(449);
        logger.error(bluKryptElement.getUserName()
            + USER_STORAGE_LIMIT_REACHED);

        return;
      }
      int cloudId = 1;
      FileRevision revision =
          insertEntryForSync(cloudId, request, bluKryptElement);
      String newSyncId = revision.getId().toString();

      if (newSyncId != null) {
        FileInfo fileInfo =
            getFileInfo(bluKryptElement, newSyncId, list);
        // md5 and size are copied only when the request carries them; otherwise file info keeps
        // whatever getFileInfo put there.
        String md5 = request.getParameter("fileMD5");
        if(!StringUtils.isEmpty(md5)){
          fileInfo.setMd5(md5);
        }
        String sizeString = request.getParameter("file-size");
        if(!StringUtils.isEmpty(sizeString)){
          // Long.parseLong throws on a non-numeric value; this happens after the revision insert,
          // and the catch answers 500.
          long fileSize = Long.parseLong(sizeString);
          fileInfo.setSize(fileSize);
        }
        boolean uploadSuccess =
            uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
                bluKryptElement.getGatewayName(),fileInfo);
        
        if (!uploadSuccess) {
          // On a failed save the revision and its consolidated image are removed again.
          uploadService.removeSyncFile(cloudId, newSyncId, revision.getConsolidatedImage().getId().toString());
          logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
          httpResponse.setStatus(500);
        } else {
          httpResponse.setStatus(HttpServletResponse.SC_OK);
        }
      } else {
        httpResponse.setStatus(500);
      }
      logger.debug("@@@@ End of upload files to one drive  ");
    } catch (Exception e) {
      httpResponse.setStatus(500);
      logger.trace("" + e);
      logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
    }
  }

  /**
   * Check if sufficient space is there in the server.
   * @param fileSizeInString
   * @return
   */
  private boolean checkMachineStorage(String fileSizeInString) {
    // Compares the free space of the mount point's partition with the declared size: free 1000 and
    // incoming 1000 leave 0, which counts as full, while free 1001 passes. With no size given the
    // check fails only when no space is free at all.
    File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
    long incomingFileSize = 0;
    if (!StringUtils.isEmpty(fileSizeInString)) {
      // Long.valueOf throws NumberFormatException on a non-numeric value, and callers let it reach
      // their catch block.
      incomingFileSize = Long.valueOf(fileSizeInString);
    }
    long availableSpaceInServer = file.getFreeSpace();
    logger.debug("Total space for this machine.." + file.getTotalSpace()
        + "FREE_SIZE" + file.getFreeSpace() + "incoming File Size:"
        + incomingFileSize);
    if (availableSpaceInServer - incomingFileSize <= 0) {
      logger.debug("Space in server is exceeded........");
      return true;
    }
    return false;
  }
  
  /**
   * Check if sufficient space is there in the server, using the file-size header.
   * @param request
   * @return
   */
  private boolean checkMachineStorageForPortalSync(HttpServletRequest request) {
    // Same rule as checkMachineStorage, except the size comes from the file-size header, since
    // portal requests send their values as headers.
    File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
    String fileSizeInString = request.getHeader("file-size");    
    long incomingFileSize = 0;
    if (!StringUtils.isEmpty(fileSizeInString)) {
      incomingFileSize = Long.valueOf(fileSizeInString);
    }
    long availableSpaceInServer = file.getFreeSpace();
    logger.debug("Total space for this machine.." + file.getTotalSpace()
        + "FREE_SIZE" + file.getFreeSpace() + "incoming File Size:"
        + incomingFileSize);
    if (availableSpaceInServer - incomingFileSize <= 0) {
      logger.debug("Space in server is exceeded........");
      return true;
    }
    return false;
  }
  

 

  /**
   * Ping method to check connectivity
   * 
   * @param request
   * @param response
   */
  @RequestMapping(value = "/sync/ping/", method = RequestMethod.GET)
  public void pingCloud(HttpServletRequest request,
      HttpServletResponse response) {
    // Answers 200 with no body and no checks, so a client can test that this server is reachable.
    logger.debug("Entering Privacy Gateway ping  ");
    response.setStatus(HttpServletResponse.SC_OK);
  }

  /**
   * Method to delete file
   * 
   * @param request
   * @param response
   */
  @RequestMapping(value = "/sync/delete/file", method = RequestMethod.GET)
  public void deleteFile(HttpServletRequest request,
      HttpServletResponse response) {
    // Needs a backupId and an existing backup file for the given user, cloud and gateway; either
    // one missing gives 400, and the delete runs only after the lookup succeeds.
    logger.debug("Entering /sync/delete/file   ");
    try {
      String cloudName = request.getParameter("cloudName");
      String userName = request.getParameter("userName");
      String gatewayName = request.getParameter("gatewayName");
      String backupId = request.getParameter("backupId");
      if (StringUtils.isEmpty(backupId)) {
        response.setStatus(400);
        return;
      }
      BackupFile backupFile =
          uploadService.getBackupFile(userName, cloudName, backupId,
              gatewayName);
      if (backupFile == null) {
        response.setStatus(400);
        return;
      }
      uploadService.deleteBackupFile(userName, cloudName, backupId,
          gatewayName);
      response.setStatus(HttpServletResponse.SC_OK);

    } catch (Exception e) {
      response.setStatus(500);
      logger.error("@@@@ Error while trying to delete files  " + e);
    }
  }

  // ==========sync upload from portal =================
  
  @RequestMapping(value = "/cloud/{cloudName}/sync/portal/upload/cancel/", method = RequestMethod.POST)
  public void cancelFileLatest(@PathVariable("cloudName")String cloudName, HttpServletRequest request,
      HttpServletResponse httpResponse) {
    // Cancels an unfinished portal upload; the fileMD5 header names the content in the cancel call
    // the same way an upload would name it.
    logger.debug("Inside portal/sync cancel file upload ....  "
        + request.getHeader("is-folder"));
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    try {
      BluKryptElement bluKryptElement = getBluKryptElementValues(request);
      // Cancel requests always use the portal device id and a fixed OS type, whatever the request
      // says.
      bluKryptElement.setDeviceUUID(PORTAL);
      bluKryptElement.setOsType("Windows");
      logger.debug("before canceling upload......");

      boolean isSpecialCharsInFileName = false;
      // A name containing any of / * " : < or > is refused with 406 before storage is touched; a
      // null name throws and gives 500.
      char[] specialChars = "/*\":<>".toCharArray();
      for (Character specialCharString : specialChars) {
        if (bluKryptElement.getFileName().contains(
            specialCharString.toString())) {
          isSpecialCharsInFileName = true;
          break;
        }
      }
      if (isSpecialCharsInFileName) {
        logger.debug(" File name contains special characters .... ");
        httpResponse.setStatus(406);
        return;
      }

      String checkSum = request.getHeader("fileMD5");
      ChunkFileElement chunkFileElement = new ChunkFileElement();
      List<String> list = new ArrayList<String>();
      list.add(checkSum);
      chunkFileElement.setFileChunks(list);
      chunkFileElement.setFileCompletePath(bluKryptElement
          .getFileCompletePath());
      chunkFileElement.setFileName(checkSum);
      chunkFileElement.setMd5checksum(checkSum);
      chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
      String fsPath = getFsPath(checkSum);      
      // The path variable overrides any cloud name in the request, and it is set before indexPath
      // is built from it.
      bluKryptElement.setCloudName(cloudName);
      String indexPath =
          getPropertyFileValueZallaviaFolderBasePath(cloudName)
              + "ZallaVia"
              + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
              + fsPath;      
      // A false result from the service is reported to the client as 507.
      boolean success = chunkableUploadService.cancelSyncFileUpload(cloudName,bluKryptElement,chunkFileElement,indexPath);
      if(success){
        httpResponse.setStatus(HttpServletResponse.SC_OK);
      }else{
        httpResponse.setStatus(507);
      }

    } catch (Exception e) {
      httpResponse.setStatus(500);
      logger.trace("" + e);
      logger.error("@@@@ Error canceling file upload  " + e.getMessage());
    }
    logger.debug("End of canceling file upload ");

  }

  /**
   * Insert entry for sync from the parsed multipart header values
   * 
   * @param cloudId
   * @param headerMap
   * @param bluKryptElement
   * @return
   */
  private FileRevision insertEntryForSync(int cloudId,
      Map<String, String> headerMap, BluKryptElement bluKryptElement) {
    // Builds the sync entry from the header values of one multipart part. isCompressed defaults to
    // false when absent; is-exists and is-folder become false for any value other than "true" in
    // any case. modified must hold a whole number: a missing or non-numeric value throws
    // NumberFormatException out of this method, because that parse sits outside the try.
    SyncFileElement syncFileElement = new SyncFileElement();
    syncFileElement.setFileName(headerMap.get("file-name"));
    syncFileElement.setMetaData(headerMap.get("meta-data"));
    syncFileElement.setFileCompletePath(headerMap.get("file-path"));
    String compressionStatus = headerMap.get("isCompressed");
    boolean isCompressed = false;
    if(!StringUtils.isEmpty(compressionStatus)){
      isCompressed = Boolean.parseBoolean(compressionStatus);
    }
    syncFileElement.setExists(Boolean.valueOf(headerMap.get("is-exists")));
    syncFileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
    syncFileElement.setMd5checksum(headerMap.get("fileMD5"));
    syncFileElement.setSize(headerMap.get("file-size"));
    String fileModifiedTimestamp = headerMap.get("modified");
    syncFileElement.setLastModifiedTimestamp(Long
        .valueOf(fileModifiedTimestamp));
    syncFileElement.setUserName(bluKryptElement.getUserName());
    syncFileElement.setGatewayName(bluKryptElement.getGatewayName());
    // Mini cloud id 0 and the cloud record for cloudId are passed unchanged to the sync service.
    int miniCloudId = 0;
    String deviceUUID = headerMap.get("deviceUUID");
    Cloud cloud = utilService.getCloud(cloudId);
    FileRevision revision = null;
    // Service errors are logged and null is returned; callers call getId() on the result, so such
    // a failure ends in their own catch with 500.
    try {
      revision = syncUploadService.insertSyncEntryForFile(cloudId,bluKryptElement.getCloudName(), cloud, syncFileElement,
              miniCloudId, deviceUUID, isCompressed);
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception While Inserting Entry For Sync :" + e.getMessage());
    }
    return revision;
  }

  /**
   * insert entry for sync from http request parameter vals
   * @param cloudId
   * @param request
   * @param bluKryptElement
   * @return
   */
  private FileRevision insertEntryForSync(int cloudId,
      HttpServletRequest request, BluKryptElement bluKryptElement) {
    // Same as the header-map variant but reads request parameters; unlike it, the gateway name is
    // left unset and compression is always passed as false.
    SyncFileElement syncFileElement = new SyncFileElement();
    syncFileElement.setFileName(request.getParameter("file-name"));
    syncFileElement.setMetaData(request.getParameter("meta-data"));
    syncFileElement.setFileCompletePath(request.getParameter("file-path"));
    syncFileElement.setExists(Boolean
        .valueOf(request.getParameter("is-exists")));
    syncFileElement.setFolder(Boolean
        .valueOf(request.getParameter("is-folder")));
    syncFileElement.setMd5checksum(request.getParameter("fileMD5"));
    syncFileElement.setSize(request.getParameter("file-size"));
    String fileModifiedTimestamp = request.getParameter("modified");
    syncFileElement.setLastModifiedTimestamp(Long
        .valueOf(fileModifiedTimestamp));
    syncFileElement.setUserName(bluKryptElement.getUserName());
    int miniCloudId = 0;
    String deviceUUID = request.getParameter("deviceUUID");
    Cloud cloud = utilService.getCloud(cloudId);
    FileRevision revision = null;
    boolean isCompressed = false;
    try {
      revision = syncUploadService.insertSyncEntryForFile(cloudId,bluKryptElement.getCloudName(), cloud, syncFileElement,
            miniCloudId, deviceUUID, isCompressed);
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception While Inserting Entry For Sync :" + e.getMessage());
    }
    return revision;
  }

  /**
   * Description: This method invokes the paracloud rest api
   * /sync/portal/blukrypt/upload to insert the sync entry for the file.
   * 
   * @param request
   * @return syncRevisionId followed by "-" and the mini cloud flag
   */
  @SuppressWarnings("deprecation")
  private String insertEntryForSyncUsingHeaderVals(HttpServletRequest request,
      String cloudName, String userName, String maxVersionsToKeep, String md5) {
    // Sends the file's header values to the remote insert endpoint and reads the answer from the
    // syncRevisionId and isFileUnderMiniCloud response headers. The two are joined with "-", for
    // example "abc-true"; a missing flag header gives false and a missing id header gives the text
    // "null". On an exception the id read so far, null if none was read, is returned without the
    // flag.
    String fileSize = request.getHeader("file-size");
    logger.debug("INSIDEinsert for sync ..... ");
    HttpClient httpclient = HttpClientUtil.getSSlConnection();
    String url =
        PCHelperConstant.getPropertyFileValueForParacloudUrl()
            + "/paracloud/cloud/"
            + cloudName
            + "/sync/portal/blukrypt/upload";

    HttpPost httpPost = new HttpPost(url);
    String syncRevisionId = null;
    try {
      MultipartEntity entity =
          new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      entity.addPart("token", new StringBody(request.getHeader("token")));
      entity.addPart("file-size", new StringBody(fileSize));
      entity.addPart("file-name", new StringBody(request.getHeader("file-name")));
      entity.addPart("file-path", new StringBody(request.getHeader("file-path")));
      entity.addPart("is-exists", new StringBody(request.getHeader("is-exists")));
      entity.addPart("is-folder", new StringBody(request.getHeader("is-folder")));
      // A non-empty md5 argument, which the portal path takes from the upload service, replaces
      // the request's fileMD5 header.
      if (StringUtils.isEmpty(md5)) {
        entity.addPart("fileMD5", new StringBody(request.getHeader("fileMD5")));
      } else {
        entity.addPart("fileMD5", new StringBody(md5));
      }
      logger.debug(" FILE SIZE................... "+ request.getHeader("file-size"));
      entity.addPart("file-size", new StringBody(request.getHeader("file-size")));
      entity.addPart("is-base-folder",
          new StringBody(request.getHeader("is-base-folder")));
      // deviceUUID may come as a parameter or a header; with neither, the portal id is sent.
      String deviceUUID = getValue(request, "deviceUUID") ;
      if (deviceUUID != null) {
        entity.addPart("deviceUUID", new StringBody(deviceUUID));
      } else {
        entity.addPart("deviceUUID", new StringBody(PORTAL));
      }
      entity.addPart("maxVersions", new StringBody(maxVersionsToKeep));
      entity.addPart("userName", new StringBody(userName));
      String gatewayName = getValue(request, "gatewayName");
      entity.addPart("gatewayName", new StringBody(gatewayName));
      httpPost.setEntity(entity);
      HttpResponse response = httpclient.execute(httpPost);
      Header[] responseHeaders = response.getAllHeaders();
      boolean isFileUnderMC = false;
      for (Header header : responseHeaders) {
        if ("syncRevisionId".equals(header.getName())) {
          syncRevisionId = header.getValue();
          logger.debug("Recieved sync revision Id for file ..... "
              + syncRevisionId);
        }
        if ("isFileUnderMiniCloud".equals(header.getName())) {
          isFileUnderMC = Boolean.parseBoolean(header.getValue());
        }
      }
      syncRevisionId = syncRevisionId + "-" + isFileUnderMC;
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception When Inserting Entry For Sync Using Header Values :" + e.getMessage());
      return syncRevisionId;
    } finally {
      // Release and shutdown run on every exit, so the client's connection manager is closed once
      // this call returns and the client is not used again.
      httpPost.releaseConnection();
      httpclient.getConnectionManager().closeIdleConnections(1,
          TimeUnit.MICROSECONDS);
      httpclient.getConnectionManager().shutdown();
    }
    return syncRevisionId;
  }

  /**
   * Description: This method invokes the paracloud rest api
   * /userStorage/limitReached/ to check whether the user storage limit is reached.
   * 
   * @param request
   * @param cloudName
   * @param userName
   * @return isUserStorageLimitReached
   */
  @SuppressWarnings("deprecation")
  private boolean checkIfUserStorageLimitReached(HttpServletRequest request,
      String cloudName, String userName) {
    logger.debug("checkIfUserStorageLimitReached for backup ..... ");

    // Posts the token and file-size request parameters to the remote quota endpoint for this user
    // and returns the isUserStorageLimitReached response header; a missing header or any exception
    // gives false.
    HttpClient httpclient = HttpClientUtil.getSSlConnection();
    String url =
        PCHelperConstant.getPropertyFileValueForParacloudUrl()
            + "/paracloud/cloud/" + cloudName + "/userStorage/limitReached/"
            + userName + "/";

    HttpPost httpPost = new HttpPost(url);

    boolean isUserStorageLimitReached = false;
    try {
      MultipartEntity entity =
          new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      String fileSize = request.getParameter("file-size");

      entity.addPart("token", new StringBody(request.getParameter("token")));
      entity.addPart("file-size", new StringBody(fileSize));

      httpPost.setEntity(entity);
      HttpResponse response = httpclient.execute(httpPost);
      Header[] responseHeaders = response.getAllHeaders();

      for (Header header : responseHeaders) {
        if ("isUserStorageLimitReached".equals(header.getName())) {
          logger.debug("Recieved isUserStorageLimitReached for file ..... "
              + header.getValue());
          isUserStorageLimitReached = Boolean.parseBoolean(header.getValue());
        }
      }
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception While Checking User Storage Limit :" + e.getMessage());
      return isUserStorageLimitReached;
    } finally {
      httpPost.releaseConnection();
      httpclient.getConnectionManager().closeIdleConnections(1,
          TimeUnit.MICROSECONDS);
      httpclient.getConnectionManager().shutdown();
    }
    return isUserStorageLimitReached;
  }

  /**
   * Builds a search index row for a stored file, marked present, not a folder and ACTIVE. Its
   * modified time is the moment of indexing, not the file's own timestamp, and its size is the
   * element's file size as text.
   */
  protected SearchIndex formSearchIndex(int cloudId,
      BluKryptElement bluKryptElement, ObjectId consId, boolean isFileUnderMC, String fsPath) {
    SearchIndex searchIndex = new SearchIndex();
    searchIndex.setCloudId(cloudId);
    searchIndex.setConsolidatedImageId(consId);
    searchIndex.setPresent(true);

    searchIndex.setCloudName(bluKryptElement.getCloudName());
    searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
    searchIndex.setFileName(bluKryptElement.getFileName());
    searchIndex.setFolder(false);
    searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
    searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
    searchIndex.setFsPath(fsPath);
    searchIndex.setMiniCloud(isFileUnderMC);
    searchIndex.setUserName(bluKryptElement.getUserName());
    searchIndex.setStatus("ACTIVE");
    return searchIndex;
  }

  /**
   * Method to form the path where the file needs to be backup
   * 
   * @param md5
   * @return
   */
  public static String getFsPath(String md5) {
    // Joins the current date as dd-MM-yyyy, CLOUD_PATH_SEPARATOR, the current epoch milliseconds
    // and then the md5, with nothing between the milliseconds and the md5. Files stored on the
    // same day share the date folder, and uploads of the same md5 in different milliseconds get
    // different names.
    SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
    Date date = new Date();
    String baseFolder =
        sdfDate.format(date) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
            + String.valueOf(date.getTime());
    String fileName = md5;
    return baseFolder + fileName;
  }

  /**
   * Returns the path to base folder. i.e mount_point + cloudName + "/f/"
   * 
   * @return
   */
  public static String getPropertyFileValueZallaviaFolderBasePath(
      String cloudName) {
    // Plain concatenation, so the configured mount point has to end with a separator for the cloud
    // name to form its own path segment.
    return PCHelperConstant.getPropertyFileValueParacloudMountPoint()
        + cloudName + "/f/";
  }


  /**
   * Copies the stream into the given file in 4 KB blocks, creating the file first; any error is
   * logged and not rethrown, so the file may be left partly written. The input stream is not
   * closed here and stays the caller's to close.
   */
  protected void tranferFileFromStream(InputStream inputStream,
      File intermediateFile) {
    int bytesRead;
    byte[] buffer = new byte[4096];
    FileOutputStream outstream = null;
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      intermediateFile.createNewFile();
      logger.debug(intermediateFile.length()
          + "  tranferFileFromStream  ................ "
          + intermediateFile.getPath());
      outstream = new FileOutputStream(intermediateFile);
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outstream.write(buffer, 0, bytesRead);
        messageDigest.update(buffer, 0, bytesRead);
      }

      outstream.close();
      logger.debug(intermediateFile.length()
          + " after  tranferFileFromStream  ................ ");
    } catch (Exception e) {
      logger.trace("" + e);
      logger.error("Exception While Transfering File From Stream :" + e.getMessage());
    }
  }

  /**
   * Reads the raw request body as a series of parts, bypassing the servlet's multipart handling.
   * Each part's header text is turned by parseHeader into the map that drives upload for that
   * part. The response carries a single status, so the client sees the status left by the last
   * part; with no parts the status stays as the container set it.
   */
  @RequestMapping(value = "/sync/upload/files/all", method = RequestMethod.POST)
  public void uploadMultiPartFiles(HttpServletRequest request,
      HttpServletResponse httpResponse) {
    logger.debug("Start multipart file.........");
    // MultipartStream puts CR LF and two dashes in front of the given boundary, so parts on the
    // wire are separated by lines reading "----PARABLUEOF".
    String boundary = "--PARABLUEOF";
    byte boundaryBytes[] = boundary.getBytes();
    InputStream in = null;
    try{
      in = new BufferedInputStream(request.getInputStream(), 10240);
    logger.debug("file stream ........." + in);
    // A 4 KB buffer is used for scanning boundaries; the BufferedInputStream adds its own 10 KB
    // buffer in front of the request stream.
    MultipartStream multipartStream = new MultipartStream(in,
        boundaryBytes, 4096);
    // skipPreamble returns false when no boundary is found, so an empty or non-matching body
    // uploads nothing.
    boolean nextPart = multipartStream.skipPreamble();
    logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
    int i = 1;
    while (nextPart) {
      String header = multipartStream.readHeaders();
      logger.debug(header + " header:" + i);
      Map<String, String> headerMap = parseHeader(header);
      // The status is reset to 500 before each part, then replaced by the status upload sets for
      // that part.
      httpResponse.setStatus(500);
      upload(headerMap, multipartStream, httpResponse, i);
      // readBoundary consumes the delimiter and reports whether another part follows.
      nextPart = multipartStream.readBoundary();
      i++;
    }
    }catch(Exception e){
      // On a failure the request stream is closed and the remaining parts are skipped; no status
      // is set here, so the last one set stays.
      closeInputStreamIfExists(request);
      logger.trace("" + e);
      logger.error("Exception When Uploading Multipart Files :" + e.getMessage());
    }
    logger.debug("End multipart file.........");
  }

  /**
   * Description Method to upload each part.
   * 
   * @param headerMap
   * @param multipartStream
   * @param httpResponse
   * @param uploadCount
   */
  private void upload(Map<String, String> headerMap,
      MultipartStream multipartStream, HttpServletResponse httpResponse,
      int uploadCount) {
    // Handles one part: checks machine space and the sync quota, writes the part body to a temp
    // file under the sync upload folder, decodes it as Base64, and then either stores it as
    // content or reads it as the file's chunk list. A chunk part stops after storage with 200; a
    // whole file or a chunk-list part goes on to insert the revision, save file info with the
    // batch id and add a search index row.
    String syncRevisionId = "";
    String consolidatedImageId = "";
    int cloudId = 1;
    try {
      BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
      String fileSizeInString = headerMap.get("file-size");
      String chunkFilechecksum = headerMap.get("chunkFileMD5");
      String chunkFileName = headerMap.get("chunkFileName");
      String batchId = headerMap.get("backupBatchId");
      // A part counts as a whole normal file unless the isAChunkFile or isNormalFile headers say
      // otherwise; both are parsed with Boolean.parseBoolean, so anything but "true" in any case
      // means false.
      String isChunkOfAFile = "false";
      String checkSum = headerMap.get("fileMD5");
      String isNormalFile = "true";
      if (headerMap.get("isAChunkFile") != null) {
        isChunkOfAFile = headerMap.get("isAChunkFile");
      }
      if (headerMap.get("isNormalFile") != null) {
        isNormalFile = headerMap.get("isNormalFile");
      }
      logger.debug("@@@before calling check machine storage......");
      boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
      if (isMachineStorageReached) {
        httpResponse.setStatus(507);
        logger.error(bluKryptElement.getUserName()
            + USER_STORAGE_LIMIT_REACHED);
        return;
      }
      String cloudName = bluKryptElement.getCloudName();
      String fileName = bluKryptElement.getFileName();
      logger.debug("$$$$$$before checking user storage$$$$$");
      // Here file-size must be present and numeric, unlike in checkMachineStorage; a missing value
      // throws NumberFormatException and ends in 500.
      double fileSizeInMb =
          getSizeinMb(Long.parseLong(headerMap.get("file-size")));
      logger.debug("$$$$$$ fileSizeInMb $$$$$$" + fileSizeInMb);
      // Quota check in megabytes against cloud id 1; when it is exceeded a warning mail with the
      // user's quota is sent before 449 is returned.
      boolean isUserStorageLimitReached =
          utilService.isSyncUserStorageLimitReached(1, fileSizeInMb,
              bluKryptElement.getUserName(), cloudName);
      if (isUserStorageLimitReached) {
        httpResponse.setStatus(449);
        sendWarningMail(headerMap, utilService.userSyncStorageLimit(
            cloudId, bluKryptElement.getUserName()));
        logger.error(bluKryptElement.getUserName()
            + USER_STORAGE_LIMIT_REACHED);
        return;
      }
      // A null result means the device id, batch id or file name pointed outside the sync upload
      // folder, which is answered with 400.
      File tempFilePath = createFileInSyncPath(headerMap, cloudName, fileName);
      if (tempFilePath == null) {
        httpResponse.setStatus(400);
        logger.error("File outside the sync upload folder: " + fileName);
        return;
      }
      // The whole part body is written to disk before decoding, and it must be read out of the
      // multipart stream completely before readBoundary can find the next part.
      OutputStream restoreFileOutput = new FileOutputStream(tempFilePath);
      multipartStream.readBodyData(restoreFileOutput);
      restoreFileOutput.flush();
      restoreFileOutput.close();
      // The false flag makes Base64InputStream decode, so the part body is Base64 text and what
      // gets stored is its decoded bytes.
      Base64InputStream stream = new Base64InputStream(new FileInputStream(
          tempFilePath), false);

      ChunkFileElement chunkFileElement = new ChunkFileElement();
      List<String> list = new ArrayList<String>();
      list.add(checkSum);
      chunkFileElement.setFileChunks(list);
      chunkFileElement.setFileCompletePath(bluKryptElement
          .getFileCompletePath());
      chunkFileElement.setFileName(checkSum);
      chunkFileElement.setMd5checksum(checkSum);
      chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
      String fsPath = getFsPath(checkSum);
      String indexPath = getPropertyFileValueZallaviaFolderBasePath(bluKryptElement.getCloudName()) + 
              "ZallaVia" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
      logger.debug("index path"+indexPath);
      // Both flags false: nothing is stored, and a body decoding to "c1,c2" gives two chunk
      // entries that replace the checksum placed in the list above.
      if (!Boolean.parseBoolean(isChunkOfAFile)
          && !Boolean.parseBoolean(isNormalFile)) {
        // the body holds the comma separated chunk list of the file
        list.clear();
        StringWriter writer = new StringWriter();
        IOUtils.copy(stream, writer);
        String chunkList = writer.toString();
        list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
      } else {
        // Chunk and normal parts are stored with the batch id; for a chunk, createChunkFileElement
        // swaps in the chunk's own checksum and name.
        chunkFileElement =
            createChunkFileElement(bluKryptElement, chunkFilechecksum,
                chunkFileName, checkSum, list);
        
        uploadFile(bluKryptElement,stream, chunkFileElement, indexPath, batchId);       
      }

      httpResponse.setStatus(HttpServletResponse.SC_OK);
      if (CollectionUtils.isEmpty(list)) {
        list.add(checkSum);
      }
      logger.debug("  Before insertEntryForSync ..."
          + bluKryptElement.getFilePath());
      // A chunk part ends here with 200; the revision for the file is inserted only by a non-chunk
      // part, whose list names the chunks.
      if(Boolean.parseBoolean(isChunkOfAFile)){
        logger.debug("$$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
        return;
      }
  
      FileRevision revision =
          insertEntryForSync(cloudId, headerMap, bluKryptElement);
      syncRevisionId = revision.getId().toString();
      ConsolidatedImage consolidatedImage =
          revision.getConsolidatedImage();
      consolidatedImageId = consolidatedImage.getId().toString();

      logger.debug(consolidatedImageId + AFTER_INSERT_ENTRY_FOR_SYNC
          + syncRevisionId);

      if (syncRevisionId != null) {
        FileInfo fileInfo =
            getFileInfo(bluKryptElement, syncRevisionId, list);
        fileInfo.setSize(bluKryptElement.getFileSize());
        fileInfo.setMd5(checkSum);
        // The batch id is recorded in file info only on this multipart path.
        fileInfo.setBatchId(batchId);
        fileInfo.setCompressed(revision.isCompressed());
        boolean uploadSuccess =
            uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(),
                bluKryptElement.getGatewayName(), fileInfo);
        if (!uploadSuccess) {
          uploadService
              .removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
          logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
          httpResponse.setStatus(500);
        } else {
          httpResponse.setStatus(HttpServletResponse.SC_OK);
        }
      } else {
        logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
        httpResponse.setStatus(500);
      }
      SearchIndex index =
          formSearchIndex(1, bluKryptElement, consolidatedImage.getId(),
              consolidatedImage.isMiniCloud(), fsPath);
      utilService.addFileToTable(index, bluKryptElement.getCloudName());
      logger.debug(END_OF_ADD_SEARCH_INDEX);
    } catch(UncategorizedJmsException jmsException){
      logger.error(" JMSException connection refused exception upload ....... " + syncRevisionId);
      logger.trace("" + jmsException);
      utilService.deleteRevision(cloudId, syncRevisionId, consolidatedImageId);
      httpResponse.setStatus(500);
    }catch (Exception e) {
      httpResponse.setStatus(500);
      logger.trace("" + e);
      logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
    }

    logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
  }

  /**
   * Convert size to MB
   * @param size
   * @return
   */
  private double getSizeinMb(long size) {
    // Rounds up to whole kilobytes, divides by 1024 and keeps two decimals: 1536000 bytes give
    // 1500 KB and 1.46484375 MB, returned as 1.46; a single byte gives 1 KB and 0.0009765625 MB,
    // returned as 0.0.
    long filesizeInKB = (long) Math.ceil(size / 1024d);
    double sizeInMb = filesizeInKB / 1024d;
    logger.debug("$$$$$$Size----$$$$$" + sizeInMb);
    DecimalFormat dec = new DecimalFormat("0.00");
    return Double.parseDouble(dec.format(sizeInMb));
  }
 
  /**
   * Create a file to upload in the sync path
   * @param headerMap
   * @param cloudName
   * @param fileName
   * @return the file, or null when the device id, batch id or file name would put it outside the
   *         sync upload folder
   * @throws IOException
   */
  private File createFileInSyncPath(Map<String, String> headerMap,
      String cloudName, String fileName) throws IOException {
    // Places the file at syncUploadPath/deviceUUID/batchId/fileName. Canonical paths resolve any
    // ".." segments before the check, so a name such as "../../x" that climbs out of the sync
    // upload folder returns null before any folder or file is created. The trailing separator
    // keeps a sibling folder whose name merely begins with the same text from passing.
    String batchId = headerMap.get("backupBatchId");
    String syncUploadPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName);
    String deviceTempPath = syncUploadPath + headerMap.get("deviceUUID") + "/" + batchId;
    File uploadSyncPath = new File(deviceTempPath);
    String filePath = uploadSyncPath + "/" + fileName;
    logger.debug(" *******************" + filePath);
    File tempFilePath = new File(filePath);
    if (!tempFilePath.getCanonicalPath().startsWith(
        new File(syncUploadPath).getCanonicalPath() + File.separator)) {
      return null;
    }
    // Folders are created only after the check passes; an existing file is reused, and the caller
    // then overwrites its content.
    uploadSyncPath.mkdirs();
    if(!tempFilePath.exists()){
      tempFilePath.createNewFile();
    }
    return tempFilePath;
  }

  /**
   * Initiate ChunkFileElement Object 
   * @param bluKryptElement
   * @param chunkFilechecksum
   * @param chunkFileName
   * @param checkSum
   * @param list
   * @return
   */
  private ChunkFileElement createChunkFileElement(
      BluKryptElement bluKryptElement, String chunkFilechecksum,
      String chunkFileName, String checkSum, List<String> list) {
    // Fills the element from the whole file's checksum first; a non-empty chunk checksum then
    // replaces the md5, name and path with the chunk's own checksum and name, so a chunk is stored
    // under its own identity while the list still holds the file's checksum.
    ChunkFileElement chunkFileElement = new ChunkFileElement();
    if (CollectionUtils.isEmpty(list)) {
      logger.debug("List is empty sooo adding md5checksum" + checkSum);
      list.add(checkSum);
    }
    chunkFileElement.setFileChunks(list);
    chunkFileElement.setFileCompletePath(bluKryptElement
        .getFileCompletePath());
    chunkFileElement.setFileName(checkSum);
    chunkFileElement.setMd5checksum(checkSum);
    chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
    if (!StringUtils.isEmpty(chunkFilechecksum)) {
      chunkFileElement.setMd5checksum(chunkFilechecksum);
      chunkFileElement.setFileChunks(list);
      chunkFileElement.setFileCompletePath(chunkFileName);
      chunkFileElement.setFileName(chunkFileName);
      chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
    }
    return chunkFileElement;
  }

  /**
   * Reads value from request param and header variable
   * 
   * @param request
   * @param paramName
   * @return
   */
  private static String getValue(HttpServletRequest request, String paramName) {
    // A parameter takes precedence over a header of the same name; an empty parameter counts as
    // absent, so the header is used, and null comes back when neither exists.
    if (!StringUtils.isEmpty(request.getParameter(paramName))) {
      return request.getParameter(paramName);
    }
    return request.getHeader(paramName);
  }
  
  // ===============user portal sync upload ===========
  @RequestMapping(value = "/cloud/{cloudName}/sync/portal/new/upload/file/", method = RequestMethod.POST)
  public ModelAndView uploadPortalFileLatest(
      @PathVariable("cloudName") String cloudName,
      HttpServletRequest request, HttpServletResponse httpResponse) {
    // The portal sends the path of a file already on disk, with every other value as a header or
    // parameter. The steps run in order: path check, cloud settings, machine space, sync quota,
    // file name, content upload, remote revision insert, then search index, file info and sync
    // totals. Early rejections return null with the status set; otherwise the json view holds the
    // element on 200 and on 448.
    logger.debug("Inside new portal/sync file upload ....  "
        + request.getHeader("is-folder"));
    String syncRevisionId = "";
    String consolidatedImageId="";
    ModelAndView modelAndView = new ModelAndView();
    modelAndView.setViewName("jsonview");
    // Stays 0 unless the cloud record is found; removeSyncFile and deleteRevision below receive
    // it.
    int cloudId = 0;
    InputStream inputStream = null;
    try {
      String fileTmpPath = getValue(request, "fileTmpPath");
      logger.debug("Inside portal/sync file upload path........." + fileTmpPath);
      // the portal leaves the file on the disk it shares with the gateway, under the mount point
      String mountPoint = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint()).getCanonicalPath()
          + File.separator;
      // A missing path becomes an empty name, which resolves to the working folder and is rejected
      // unless that folder lies under the mount point. The trailing separator stops a sibling
      // folder that shares the mount point's name as a prefix.
      if (!new File(StringUtils.defaultString(fileTmpPath)).getCanonicalPath().startsWith(mountPoint)) {
        logger.error("Portal file outside the mount point: " + fileTmpPath);
        httpResponse.setStatus(400);
        return null;
      }
      inputStream = new FileInputStream(fileTmpPath);
      logger.debug("Inside portal/sync after reading stream ........");
      BluKryptElement bluKryptElement = getBluKryptElementValues(request);
      // The cloud's versioning setting becomes the versions-to-keep value sent to the remote
      // insert.
      Cloud cloud = utilService.getCloud(1);
      if(cloud !=null){
        bluKryptElement.setVersionsToKeep(Integer.toString(cloud
          .getVersioningEnabled()));
        cloudId = cloud.getCloudId();
      }
      String deviceUUID = getValue(request, "deviceUUID") ;
      String osType = getValue(request, "osType");
      logger.debug("$$$$$$ DeviceUUID $$$$$$" + deviceUUID);
      // Device id and OS type are taken from the request only as a pair; if either is missing,
      // both fall back to the portal device id and the fixed OS type.
      if (deviceUUID != null && osType != null) {
        bluKryptElement.setDeviceUUID(deviceUUID);
        bluKryptElement.setOsType(osType);
      } else {
        bluKryptElement.setDeviceUUID(PORTAL);
        bluKryptElement.setOsType("Windows");
      }
      logger.debug("before calling check machine storage......"+bluKryptElement.getGatewayName());
      boolean isMachineStorageReached = checkMachineStorageForPortalSync(request);
      if (isMachineStorageReached) {
        httpResponse.setStatus(507);
        logger.error(bluKryptElement.getUserName()
            + USER_STORAGE_LIMIT_REACHED);
        return null;
      }
      double fileSizeInMb =
          getSizeinMb(bluKryptElement.getFileSize());
      logger.debug("$$$$$$ fileSizeInMb $$$$$$" + fileSizeInMb);
      boolean isUserStorageLimitReached =
          utilService.isSyncUserStorageLimitReached(1, fileSizeInMb,
              bluKryptElement.getUserName(), cloudName);
      if (isUserStorageLimitReached) {
        // 449 server is not able to complete this request.
        httpResponse.setStatus(449);
        logger.error(bluKryptElement.getUserName()
            + USER_STORAGE_LIMIT_REACHED);
        return null;
      }
      boolean isSpecialCharsInFileName = false;
      char[] specialChars = "/*\":<>".toCharArray();
      for (Character specialCharString : specialChars) {
        if (bluKryptElement.getFileName().contains(
            specialCharString.toString())) {
          isSpecialCharsInFileName = true;
          break;
        }
      }
      if (isSpecialCharsInFileName) {
        logger.debug(" File name contains special characters .... ");
        httpResponse.setStatus(406);
        return null;
      }
     
      // A random UUID names the stored content and its fsPath; the md5 field starts as the current
      // time in milliseconds and is read back after the upload call.
      String checkSum = UUID.randomUUID().toString();
      ChunkFileElement chunkFileElement = new ChunkFileElement();
      List<String> list = new ArrayList<String>();
      chunkFileElement.setFileChunks(list);
      chunkFileElement.setFileCompletePath(bluKryptElement
          .getFileCompletePath());
      chunkFileElement.setFileName(checkSum);
      chunkFileElement.setMd5checksum(String.valueOf(System.currentTimeMillis()));
      chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
      String fsPath = getFsPath(checkSum);      
      bluKryptElement.setCloudName(cloudName);
      String indexPath =
          getPropertyFileValueZallaviaFolderBasePath(cloudName)
              + "ZallaVia"
              + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
              + fsPath;      
      // Each returned value is added to the chunk list in the map's iteration order, which becomes
      // the chunk order saved in file info.
      Map<String, String> chunkNameAndChecksum = 
          uploadFileUsingPortal(cloudName,bluKryptElement,inputStream,chunkFileElement,indexPath,fileTmpPath);
      
      for (Map.Entry<String, String> entry : chunkNameAndChecksum.entrySet()) {
        logger.debug(entry.getKey() + " .........after chunk............ "
            + entry.getValue());
        list.add(entry.getValue());
      }
      // Whatever md5 the upload service left in the element becomes the checksum sent to the
      // remote insert and saved in file info.
      checkSum = chunkFileElement.getMd5checksum();
      httpResponse.setStatus(HttpServletResponse.SC_OK);
      
      logger.debug(checkSum+"  Before insertEntryForSync portal ..."
          + bluKryptElement.getFilePath());
      String syncRevisionIdAndConsId =
          insertEntryForSyncUsingHeaderVals(request, cloudName,
              bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep(), checkSum);
      // The answer is split on "-": the first piece is the revision id, the second the
      // consolidated image id and the third the mini cloud flag, so "r1-c1-true" gives r1, c1 and
      // true.
      String[] vals = syncRevisionIdAndConsId.split("-");
      syncRevisionId = vals[0];
      consolidatedImageId = vals[1];
      boolean isFileUnderMC = Boolean.parseBoolean(vals[2]);
      logger.debug(isFileUnderMC+"  After insertEntryForSync ..."
          + syncRevisionId);
 
      if (syncRevisionId != null) {
        // A revision id of DEDUPED_FILE, in any case, is answered with 448 and skips indexing, the
        // file info save and the sync totals.
        if ("DEDUPED_FILE".equalsIgnoreCase(syncRevisionId)) {
          modelAndView.addObject(bluKryptElement);
          httpResponse.setStatus(448);
        } else {
          // Unlike the device paths, the search index row is added here before file info is saved.
          SearchIndex index =
              formSearchIndex(1, bluKryptElement, new ObjectId(consolidatedImageId), isFileUnderMC, fsPath);
          utilService.addFileToTable(index, bluKryptElement.getCloudName());
          logger.debug(END_OF_ADD_SEARCH_INDEX);
          FileInfo fileInfo =
              getFileInfo(bluKryptElement, syncRevisionId, list);
          fileInfo.setSize(bluKryptElement.getFileSize());
          fileInfo.setMd5(checkSum);
          fileInfo.setCompressed(false);
          boolean uploadSuccess =
              uploadService.saveFileInfoForSync(cloudName,
                  bluKryptElement.getGatewayName(), fileInfo);
          if (!uploadSuccess) {
            uploadService
                .removeSyncFile(cloudId, syncRevisionId, consolidatedImageId);
            logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
            httpResponse.setStatus(500);
          } else {
            // Saving sync quota in sync overview table
            long filesizeInKB = (long) Math.ceil(bluKryptElement.getFileSize() / 1024d);
            // The sync total grows by the size rounded up to kilobytes: 1500 bytes add 2 KB, and 0
            // bytes add 0.
            utilService.saveSyncOverview(1, filesizeInKB,0L,0L,0L);
            modelAndView.addObject(bluKryptElement);
            httpResponse.setStatus(HttpServletResponse.SC_OK);
          }
        }
        // The revision id header is sent on success, on failure and on 448 alike.
        httpResponse.setHeader("syncRevisionId", syncRevisionId);
        inputStream.close();
      } else {
        logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
        httpResponse.setStatus(500);
      }
 
      closeInputStreamIfExists(request);
      logger.debug(" End of close stream ..........................");

    } catch(UncategorizedJmsException jmsException){
      // A JMS failure deletes the revision by the ids read so far, which are still empty when the
      // failure came before the remote insert.
      logger.error(" JMSException connection refused exception sync/portal/upload/file ....... " + syncRevisionId);
      logger.trace("" + jmsException);
      utilService.deleteRevision(cloudId, syncRevisionId, consolidatedImageId);
      httpResponse.setStatus(500);
    }catch (Exception e) {
      e.printStackTrace();
      httpResponse.setStatus(500);
      logger.trace("" + e);
      logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
    } finally {
      // The file stream is closed here on every exit; after the close in the success branch this
      // is a second close, which FileInputStream allows.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          logger.trace(" exception .. "+e);
          logger.error(".. error trying to close stream ..."+e.getMessage());
        }
      }
    }

    logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
    return modelAndView;
  }
  
  // =============send warning mail=======
  private void sendWarningMail(Map<String, String> headerMap,double userStorageQuata) {
    // Posts a JSON mail request to the remote service for the element's cloud, naming the user as
    // both actor and target, with the quota value as the message, toAdmins true and the
    // isInternalCall header set. Only IOException is caught, and the response status is not
    // examined.
    try {
      BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
      String url =
          PCHelperConstant.getPropertyFileValueForParacloudUrl()
              + "/paracloud/cloud/"
              + bluKryptElement.getCloudName()
              + "/mail";
      HttpClient httpclient = HttpClientUtil.getSSlConnection();
      HttpPost httpPost = new HttpPost(url);
      httpPost.setHeader("Content-Type", "application/json");
      httpPost.setHeader("isInternalCall", "true");
      JSONObject emailDetails = new JSONObject();
      emailDetails.put("actionBy", bluKryptElement.getUserName());
      emailDetails.put("action", "sync-limit-reached");
      emailDetails.put("actionOn", bluKryptElement.getUserName());
      emailDetails.put("customMailMessage", String.valueOf(userStorageQuata));
      emailDetails.put("toAdmins", true);

      StringEntity params = new StringEntity(emailDetails.toString());
      httpPost.setEntity(params);
      HttpResponse response = httpclient.execute(httpPost);
      logger.debug("Send mail result status code :", response);
    } catch (IOException e) {
      logger.trace("" + e);
      logger.error("Exception :", e.getMessage());
    }
  }
}
