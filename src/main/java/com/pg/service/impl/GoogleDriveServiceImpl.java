/*
 * Stores files in a user's Google Drive, fetches and deletes them by Drive file id, and asks a
 * remote service to drop a backup entry. Uploads go into a top-level folder whose name comes from
 * Office365Dao; that folder is found by title or created first. Each Drive call uses a client that
 * getDrive builds from a token element. For some failures the element's refresh token is exchanged
 * for a new access token through getGoogleDriveAccessToken, the element is saved through
 * UtilService, and the Drive call is retried once. office365Dao and utilService must be set before
 * these paths run.
 */
package com.pg.service.impl;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.pg.dao.Office365Dao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.GoogleDriveService;
import com.pg.service.UtilService;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.activation.MimetypesFileTypeMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GoogleDriveServiceImpl implements GoogleDriveService {
	
	public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	private static Logger logger = LoggerFactory.getLogger(GoogleDriveServiceImpl.class);
	/**
	 * Buffer size in bytes for the stream that downloadFileFromGD returns.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;
	/**
	 * Set only through setOffice365Dao and used only by uploadFileToGD to read the upload folder
	 * name.
	 */
	private Office365Dao office365Dao;
	@Autowired
	private UtilService utilService;
	
	private static final String FOLDER_CREATION_FALSE_REFRESH_TOKEN = "Success for creating folder is false so refresh the token";
	private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";
	
	

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}
	
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * If the UTF-8 charset is reported unsupported, the exception is logged and the input is
	 * returned unchanged.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException" , e);
		}
		return decodedString;
	}
	
	/**
	 * Builds a new transport and Drive client on every call. Only the access token is set on the
	 * credential, so an expired token is handled by the callers' own refresh-and-retry code, not
	 * by the credential.
	 */
	private static Drive getDrive(String accessToken,String clientId,String clientSecret) {
		HttpTransport httpTransport = new NetHttpTransport();
	    JacksonFactory jsonFactory = new JacksonFactory();
		
		GoogleCredential credential = new GoogleCredential.Builder().setJsonFactory(jsonFactory)
				.setTransport(httpTransport)
				.setClientSecrets(clientId, clientSecret).build();
	    credential.setAccessToken(accessToken);
		return new Drive.Builder(httpTransport, jsonFactory, credential).setRootUrl(PCHelperConstant.getGoogleDriveRootUrl()).build();
	  }
	
	@Override
	public String uploadFileToGD(String accessToken,PciAuthorizationTokenElement pciTokenElement,File encryptedFile,String cloudStoragePath) {
		
		String encodedFileName = "";
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		String userName  = pciTokenElementTemp.getUserName();
		if(!StringUtils.isEmpty(accessToken)) {
			// The folder name comes from the DAO lookup with key 1, and "PB" is used when that
			// lookup gives null or empty.
			String pbFolderName = office365Dao.getOdbFolderName(1);
			if(StringUtils.isEmpty(pbFolderName)) {
				pbFolderName = "PB";
			}
			Drive drive = getDrive(pciTokenElementTemp.getAccessToken(),pciTokenElementTemp.getClientId(),pciTokenElementTemp.getClientSecret());
			// Get or create ZallaVia folder
			String zallaviaFolderId = getOrCreateZallaViaFolder(drive, pbFolderName);
			logger.debug( " **Zallavia folder created *** " + zallaviaFolderId);
			// An empty id means the folder lookup or creation failed, which is treated as an
			// expired token. The token is refreshed and saved for this user, and the lookup is
			// retried once with the new client.
			if(StringUtils.isEmpty(zallaviaFolderId)) {
				logger.debug(FOLDER_CREATION_FALSE_REFRESH_TOKEN);
				// call refresh token
				pciTokenElementTemp = getGoogleDriveAccessToken(pciTokenElementTemp);
				logger.debug("token.... "+pciTokenElementTemp);
				if(pciTokenElementTemp != null) {
					logger.debug(pciTokenElementTemp.getCloudName()+".....before update...." + userName);
					utilService.updatePciAuthorizationToken(pciTokenElementTemp,userName);
					logger.debug("after update....");
					drive = getDrive(pciTokenElementTemp.getAccessToken(),pciTokenElementTemp.getClientId(),pciTokenElementTemp.getClientSecret());
					logger.debug("after update. getDrive...");
					zallaviaFolderId = getOrCreateZallaViaFolder(drive, pbFolderName);
					logger.debug( " **Zallavia folder created after refresh token *** " + zallaviaFolderId);
				}
			}

			// A null element here means the refresh was refused, so nothing is uploaded and "" is
			// returned.
			if(pciTokenElementTemp != null && !StringUtils.isEmpty(zallaviaFolderId)) {
				encodedFileName = uploadFileToGoogleDrive(encryptedFile,drive, zallaviaFolderId);
			}
		}
		return encodedFileName;
	}
	
	/**
	 * Any failure is logged and "" is returned instead of an id. The content type is guessed from
	 * the file name, and the Drive title is that same file name.
	 */
	private static String uploadFileToGoogleDrive(File encryptedFile,Drive drive,String folderId) {
		String fileId = "";
		try {
			
			String mimetype = new MimetypesFileTypeMap().getContentType(encryptedFile);
			com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
			fileMetadata.setParents(Arrays.asList(new ParentReference().setId(folderId)));
			fileMetadata.setTitle(encryptedFile.getName());
			
			FileContent mediaContent = new FileContent(mimetype, encryptedFile);
			// The first parameter sets the file's metadata, the second one provides
			// the actual file data.
			Drive.Files.Insert insert = drive.files().insert(fileMetadata, mediaContent);
			// Upload the whole file in a single request.
			MediaHttpUploader uploader = insert.getMediaHttpUploader();
			// Sends metadata and content in one request instead of a resumable session.
			uploader.setDirectUploadEnabled(true);
			// returns a File resource if successful.
			com.google.api.services.drive.model.File uploadedFile = insert.execute();
			logger.debug(uploadedFile.getId() + " @@@@@@@@@  uploadFile   ...." + uploadedFile.getTitle());
			fileId = uploadedFile.getId();
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" error uploadFileToGoogleDrive ... " + e.getMessage());
		}
		return fileId;
	}
	
	/**
	 * Posts backupId and dedupedBkId as multipart form fields. For cloudName "gd" and userName
	 * "u1" the URL is the configured base plus "/paracloud/cloud/gd/externalbackup/u1/delete/".
	 * backupId is returned unchanged whether or not the call succeeds.
	 */
	protected String deleteEntryForBackup(String backupId, String cloudName,String userName,String dedupedBkId){
		logger.debug("Delete entry for backup ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_PATH + cloudName + "/externalbackup/" + userName + "/delete/";
		HttpPost httpPost = new HttpPost(url);
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("backupId", new StringBody(backupId));
			entity.addPart("dedupedBkId", new StringBody(dedupedBkId));
			httpPost.setEntity(entity);
			// Executing the POST method
			HttpResponse response = httpclient.execute(httpPost);
			Header[] headerarr = response.getAllHeaders();
			// The isFileDeleted header is only logged; its presence does not change the return
			// value.
			for(Header header : headerarr) {
				if("isFileDeleted".equals(header.getName())) {
					logger.debug("Deleted backup Id for file ..... " + header.getName());
				}
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Deleting Entry For Backup :" + e.getMessage());
		}
		finally {
			// The connection manager is shut down after each call, so the client from
			// getSSlConnection is not used again here.
			httpPost.releaseConnection();
			httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();
		}
		return backupId;
	}
	
	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath) {
		// Returns 1 for any input without contacting Drive.
		return 1;
	}
	
	/**
	 * Only folders that are not in the trash are searched, and only the items of this one list
	 * response are checked, with no further page requested. The first exact title match wins. If
	 * none matches, a folder with that title is created without a parent, which puts it at the
	 * Drive root. An IOException is logged and "" is returned.
	 */
	private static String getOrCreateZallaViaFolder(Drive drive,String pbFolderName) {
		String folderId = "";
		try {
			FileList list = drive.files().list().setQ("mimeType='application/vnd.google-apps.folder' and trashed=false").execute();
			List<com.google.api.services.drive.model.File> files = list.getItems();
			for(com.google.api.services.drive.model.File file : files) {
				if(pbFolderName.equals(file.getTitle())) {
					folderId = file.getId();
					break;
				}
			}
			if(StringUtils.isEmpty(folderId)) {
				com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				body.setTitle(pbFolderName);
				body.setMimeType("application/vnd.google-apps.folder");
				 com.google.api.services.drive.model.File file = drive.files().insert(body).execute();
				 folderId = file.getId();
			}
			return folderId;
		}  catch (IOException e) {
			logger.trace("" + e);
			logger.error("Error trying to get ZallaVia folder Id for Google Drive " + e.getMessage());
		}
		return folderId;
	}
	
	/**
	 * Exchanges the element's refresh token for a new access token at the configured token URL.
	 * Client id, secret, refresh token and grant type are posted as the form body.
	 */
	private static PciAuthorizationTokenElement getGoogleDriveAccessToken(PciAuthorizationTokenElement elementParam) {
		
		PciAuthorizationTokenElement element = elementParam;
		  Client client = Client.create();
		  WebResource webResource = client.resource(PCHelperConstant.getGoogleTokenUrl());
		
		  MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		  queryParams.add("client_id",element.getClientId()
				  );
		  queryParams.add("client_secret",element.getClientSecret());
		  queryParams.add("refresh_token", element.getRefreshToken());
		  queryParams.add("grant_type", "refresh_token");
		  
		  webResource.queryParams(queryParams);
		  webResource.accept(APPLICATION_X_WWW_FORM_URLENCODED);
		  webResource.type(APPLICATION_X_WWW_FORM_URLENCODED);
		  String accessToken = "";
		  try {
			  String output = webResource.type(APPLICATION_X_WWW_FORM_URLENCODED).accept("application/xml").post(String.class, queryParams);
			  JSONObject json = new JSONObject(output);
			  // If the endpoint refuses the refresh (e.g. a revoked refresh token) or its answer has
			  // no access_token or is not JSON, null is returned and the element keeps its token.
			  // Otherwise the same element is changed in place and returned.
			  accessToken = json.get("access_token").toString();
		} catch (JSONException | UniformInterfaceException | ClientHandlerException e) {
			logger.trace("" + e);
			logger.error(" ERROR fetching access token for Google drive account :" + e.getMessage());
			return null;
		}
		element.setAccessToken(accessToken);
		return element;
	}

	/**
	 * Returns a buffered stream over the file's content, or null on failure. On success the HTTP
	 * client is not closed here, so the stream stays readable and the caller must close it.
	 */
	@Override
	public BufferedInputStream downloadFileFromGD(
			PciAuthorizationTokenElement pciTokenElement,
			String driveFileID, boolean isGDServiceAcctEnabled) {
		BufferedInputStream bufferedInputStream = null;
		com.google.api.services.drive.model.File serviceFile = null;
		try {
			logger.debug(" file to download .....gd latest.... " + driveFileID + "....." + pciTokenElement.getUserName());
			// The token from the first attempt is sent with the download request, unless the retry
			// below replaces it.
			String accessToken = pciTokenElement.getAccessToken();
			try {
				Drive drive = getDrive(pciTokenElement.getAccessToken(), pciTokenElement.getClientId(), pciTokenElement.getClientSecret());
				serviceFile = drive.files().get(driveFileID).execute();
			} catch (Exception e) {
				// call refresh token
				logger.error("error trying to get file... so retry .... " + e.getMessage());
				logger.trace("" + e);
				// If the refresh is refused, element is null and the next line throws. That
				// exception leaves this catch and reaches the outer one, so the method returns
				// null without saving a token.
				PciAuthorizationTokenElement element = getGoogleDriveAccessToken(pciTokenElement);
				Drive drive = getDrive(element.getAccessToken(), pciTokenElement.getClientId(), pciTokenElement.getClientSecret());
				serviceFile = drive.files().get(driveFileID).execute();
				accessToken = element.getAccessToken();

				// The refreshed token is saved only after the retried metadata fetch succeeds.
				// Service-account tokens and per-user tokens are saved through different
				// UtilService calls.
				if(isGDServiceAcctEnabled) {
					utilService.updateServiceAcctPciAuthorizationToken(element);
				}else {
					utilService.updatePciAuthorizationToken(element, element.getUserName());
				}
				logger.debug("..token updated successfully....");
			}
			
			// The file's metadata supplies the download URL, and the bearer header must carry the
			// token that actually worked.
			HttpGet request = new HttpGet(serviceFile.getDownloadUrl());
			request.addHeader("Authorization", "Bearer " + accessToken);
			final HttpClient httpclient = HttpClientUtil.getSSlConnection();
			HttpResponse response = httpclient.execute(request);
			// An error answer is no file content: the download fails and its client is closed.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				HttpClientUtils.closeQuietly(httpclient);
				return null;
			}
			HttpEntity entity = response.getEntity();
			
			InputStream inputStream = entity.getContent();
			bufferedInputStream = new BufferedInputStream(inputStream,BUFFER_CHUNK_SIZE);
			return bufferedInputStream;
		} catch (Exception e) {
			logger.error(" Download File failed old token..... " + e.getMessage());
			logger.trace("" + e);
		}
		return bufferedInputStream;
	}

	@Override
	public boolean deleteFromGD(
			PciAuthorizationTokenElement pciTokenElement,
			String driveFileID, boolean isGDServiceAcctEnabled) {
		boolean isDeleted = false;
		logger.debug("... %%%%%%%file to delete... " + driveFileID + "....." + pciTokenElement.getUserName());
		try {
			Drive drive = getDrive(pciTokenElement.getAccessToken(), pciTokenElement.getClientId(), pciTokenElement.getClientSecret());
			Drive.Files.Delete delete = drive.files().delete(driveFileID);
			delete.execute();
			isDeleted = true;
			logger.debug("chunk successfully deleted............");
			
		}catch (GoogleJsonResponseException  e) {
			logger.debug("error trying to get file... so retry .... " + e.getStatusCode() + "...");
			if(e.getStatusCode() == 404) {
				logger.debug("File " + driveFileID + " not not present in GD so return true");
				isDeleted = true;
				return isDeleted;
			}
		}catch (Exception e) {
			logger.debug("error trying to get file... so retry .... " + e.getCause() + "..." + e.getLocalizedMessage());
			logger.trace("" + e);
			
			try {
				// call refresh token; a refused refresh (null element) ends in the catch below
				PciAuthorizationTokenElement element = getGoogleDriveAccessToken(pciTokenElement);
				Drive drive = getDrive(element.getAccessToken(), pciTokenElement.getClientId(), pciTokenElement.getClientSecret());
				Drive.Files.Delete delete = drive.files().delete(driveFileID);
				delete.execute();
				logger.debug( " file deleted successfully............");
				// Set before the token is saved, but a failure while saving still ends in the
				// catch below and resets the result to false.
				isDeleted = true;

				if(isGDServiceAcctEnabled) {
					utilService.updateServiceAcctPciAuthorizationToken(element);
				}else {
					utilService.updatePciAuthorizationToken(element, element.getUserName());
				}
				logger.debug("..token updated successfully....");
			} catch (Exception e2) {
				logger.error("error trying to get file... so retry .... " + e.getMessage());
				logger.trace("" + e);
				isDeleted = false;
			}
		}
		return isDeleted;
	}

}
