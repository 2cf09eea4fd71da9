/*
 * Fetches a backed-up chunk file from a remote document library over HTTP and returns it as a
 * buffered stream that the caller reads and must close. downloadFileFromOneDrive makes one attempt
 * with the stored folder path. On a 401 it refreshes and saves the access token; on that or any
 * other failure or exception it hands over to retryDownloadFileFromOneDrive. The retry method
 * loops with doubling sleeps, and on 404 walks a fixed sequence of other folder numbers and
 * layouts until one answers 200 or the attempts run out. Each attempt builds its own HTTP client,
 * and the client that succeeds is tied to the returned stream. A null return means no attempt
 * produced a stream.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.Office365DownloadService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; the collaborators below are injected, and the public setters let
 * several of them be set without the container.
 */
@Service
public class Office365DownloadServiceImpl implements Office365DownloadService
{
	private static Logger logger = LoggerFactory.getLogger(Office365DownloadServiceImpl.class);
	
	/**
	 * Buffer size in bytes of the BufferedInputStream handed to callers; it does not limit how
	 * much can be read.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;// 1 kb
	
	@Autowired
	private BackupFileDao backupFileDao;
	
	@Autowired
	private FileDao fileDao;
	
	@Autowired
	private BackUpImageDao backUpImageDao;
	
	@Autowired
	private UtilService utilService;
	
	@Autowired
	private Office365Dao office365Dao;
	
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	
	@Autowired
	private UtilDao utilDao;
	
	@Autowired
	private DeviceDao deviceDao;
	
	@Autowired
	private FileEncryptionService fileEncryptionService;
	
	/**
	 * Prefix for the Authorization header value; the trailing space separates the scheme from the
	 * token.
	 */
	private static final String BEARER = "Bearer ";
	
	public void setBackupFileDao(BackupFileDao backupFileDao)
	{
		this.backupFileDao = backupFileDao;
	}

	public void setFileDao(FileDao fileDao)
	{
		this.fileDao = fileDao;
	}

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
	this.backUpImageDao = backUpImageDao;
	}
	
	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}
	
	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	/**
	 * Looks up the key record for the cloud id and timestamp, passing an empty third argument.
	 * Returns its salt key, or an empty string rather than null when the lookup finds no record.
	 */
	public String getKeyForDecrypt(int cloudId, long timeStamp) 
	{
		EncryptionKey encryptionKey = utilDao.getKeyForDecrypt(cloudId, timeStamp, "");
		String encryptionKeyVal = "";
		if (encryptionKey != null) {
			encryptionKeyVal = encryptionKey.getSaltKey();
			logger.debug("Recieved salt key  for file ..... ");
		}
		return encryptionKeyVal;
	}

	@Override
	public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName, ChunkFile chunkFile, String deviceUUID)
	{
		// The caller's token element is kept unchanged so its service-account flag can still be
		// read after the temp variable is replaced by a refreshed token.
		String fileNameTemp = fileName;
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		// Folder name fetched with id 1; the retry method repeats the same lookup, so both build
		// URLs from the same folder name.
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String userNameInPath = "";
		// With no device UUID the device folder segment stays empty and the URL is built without
		// it.
		if(!(StringUtils.isEmpty(deviceUUID))){
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " +userNameInPath );
		}
		// The URL combines the library base, account id, device folder, stored cloud path and
		// folder name. Every fallback in the retry loop reuses this builder with a different path
		// or device segment.
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileNameTemp,authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(),pbFolderName);
		logger.debug(chunkFile.getFileName()  + " ............new path................." + downloadurl);
		BufferedInputStream bufferedInputStream = null;
		// Proxy settings are read on each call. A proxy is used only when user name, password and
		// host are all non-empty and the port is positive.
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password=PCHelperConstant.getProxyPassword();
		String host=PCHelperConstant.getProxyHost();
		int port=PCHelperConstant.getProxyPort();
		
		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader("Authorization",BEARER + authorizationTokenElementTemp.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");
		// The User-Agent header is sent only when a decoration value is configured.
		if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())){
			httpGet.addHeader("User-Agent",PCHelperConstant.getODBDecorationValue());
			logger.debug("..add retry THROTTLE_DECOR..............."+PCHelperConstant.getODBDecorationValue());
		}
		HttpClient httpclient = null;
		
		try
		{
			HttpResponse response;
			if(!StringUtils.isEmpty(proxyUserName)&&!StringUtils.isEmpty(password)&&!StringUtils.isEmpty(host)&&port>0){
				logger.debug(" using proxy ....");
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(
						new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				// A new client is built per request. On a 200 the returned stream closes it,
				// otherwise it is closed here.
				httpclient = HttpClients.custom()
						 .setDefaultCredentialsProvider(credsProvider)
						 .build();
				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom()
						    .setProxy(proxy)
						    .build();
				httpGet.setConfig(config);
				response = httpclient.execute(httpGet);
			}else{
				logger.debug(" without proxy ....");
				// Without a complete proxy configuration the client comes from the shared SSL
				// helper.
				httpclient=HttpClientUtil.getSSlConnection();
				response = httpclient.execute(httpGet);
			}
				String userName = authorizationTokenElementTemp.getUserName();
				int responseCode = response.getStatusLine().getStatusCode();
				logger.debug("Retry Response status code: " + responseCode);
				// On 200 the entity stream is wrapped so that closing it also closes this client.
				// The client stays open here because the caller still reads through it.
				if (responseCode == HttpStatus.SC_OK)
				{
					InputStream inputStream = response.getEntity().getContent();
					
					bufferedInputStream = clientClosingStream(inputStream, httpclient);
					logger.debug(userName + "download url : " + downloadurl);
				}
				else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
				{
					// On 401 this client is closed, a new token is fetched and the refreshed pair
					// is saved before retrying. If the refresh returns null, no retry is made and
					// the method returns null.
					HttpClientUtils.closeQuietly(httpclient);
					authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);
					if (authorizationTokenElementTemp != null)
					{
						// The flag comes from the caller's element. Service-account tokens are
						// saved through the service-account update with id 1; all others are saved
						// through utilService under the user name.
						if(authorizationTokenElement.isServiceAcct()){
							
							authorizationTokenElementTemp.setServiceAcct(true);
							office365Dao.updatePciAuthorizationTokensForServiceAcct(1, authorizationTokenElementTemp.getAccessToken(), authorizationTokenElementTemp.getRefreshToken());
						}else{
							
							utilService.updatePciAuthorizationToken(authorizationTokenElementTemp, userName);
						}
						// The refreshed element, not the caller's, goes to the retry loop.
						bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile,deviceUUID);
					}
				}
				else
				{
					// Any other status closes this client and goes to the retry loop, whose first
					// pass uses the same URL and token.
					HttpClientUtils.closeQuietly(httpclient);
					bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile,deviceUUID);
				}
		}
		catch (Exception e)
		{
			// An exception, even one thrown after a token refresh, still ends in the retry loop.
			// It uses whichever element the temp variable held at that moment.
			HttpClientUtils.closeQuietly(httpclient);
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
			bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElementTemp, fileNameTemp, chunkFile,deviceUUID);
		}
		// Null when the refresh returned null or the retry loop found nothing.
		return bufferedInputStream;
	}
	
	
	
	/**
	 * Runs up to maxRetryCount passes and returns the first 200 stream, or null. A 401, any
	 * non-404 error status or an exception sleeps before the next pass; a 404 retries at once with
	 * a different URL.
	 */
	public BufferedInputStream retryDownloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			ChunkFile chunkFile, String deviceUUID) 
	{
		logger.debug("Retrying file download form ODB");
		String pbFolderName = office365Dao.getOdbFolderName(1);
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String userNameInPath = "";
		if(!(StringUtils.isEmpty(deviceUUID))){
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " +userNameInPath );
		}
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(),userNameInPath, chunkFile.getCloudStoragePath(),pbFolderName);
		
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password=PCHelperConstant.getProxyPassword();
		String host=PCHelperConstant.getProxyHost();
		int port=PCHelperConstant.getProxyPort();
		
		BufferedInputStream bufferedInputStream = null;
		
		// Each boolean marks one 404 fallback as used. The if-else chain below takes the first
		// unused one, so each fallback runs at most once. The folder probe is the exception: it
		// repeats while the probed folders exist.
		String originalPath = chunkFile.getCloudStoragePath();
		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;
		boolean newRetryPathCheck = false;
		boolean oldStylePath = false;
		boolean customOldStylePath = false;
		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;
		boolean newPathCheckOnly = false; 
		// Offset added to the retry folder value when probing; it grows by one each time a probed
		// folder exists.
		int newRetryPath = 1 ;
		
		int retryCount = 0;
		// Delays run 5000, 10000, 20000 ms and so on, doubling after each sleep. sleepMultiplier
		// stays 1 here, so the first delay is 5000 ms.
		int maxRetryCount = 8;
		int sleepMultiplier = 1;
		long sleepTime = 5000L * sleepMultiplier;
		boolean retry;
		do 
		{
			// Reset on each pass; only a branch that wants another attempt sets it, so a 200 ends
			// the loop.
			retry = false;
			HttpGet httpGet = null;
			HttpClient httpclient = null;
			// modifiedPath is only used for logging within this pass.
			String modifiedPath = chunkFile.getCloudStoragePath();
			try
			{
				logger.debug(downloadurl + "......download path........."+retryCount);
				httpGet = new HttpGet(downloadurl);
				httpGet.addHeader("Authorization",BEARER + authorizationTokenElementTemp.getAccessToken());
				httpGet.addHeader("Accept", "application/json;odata=verbose");
				httpGet.addHeader("Content-Type", "*/*");
				if(!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())){
					httpGet.addHeader("User-Agent",PCHelperConstant.getODBDecorationValue());
					logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
				}
				HttpResponse response;
				// Same proxy rule as the first attempt: all three strings non-empty and a positive
				// port.
				if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host)&&port>0) {
					logger.debug(" using proxy ...");
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port),
							new UsernamePasswordCredentials(proxyUserName, password));
					httpclient = HttpClients.custom()
							.setDefaultCredentialsProvider(credsProvider).build();
					HttpHost proxy = new HttpHost(host, port);
					RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
					httpGet.setConfig(config);
					response = httpclient.execute(httpGet);
				} else {
					logger.debug(" without proxy ...");
					httpclient = HttpClientUtil.getSSlConnection();
					response = httpclient.execute(httpGet);
				}
					
					int responseCode = response.getStatusLine().getStatusCode();
					logger.debug("Retry Response status code: " + responseCode);
					// On 200 the stream takes over this client. bufferedInputStream is now
					// non-null, so the finally block leaves the client open and the loop ends.
					if (responseCode == HttpStatus.SC_OK)
					{
						InputStream inputStream = response.getEntity().getContent();
						
						bufferedInputStream = clientClosingStream(inputStream, httpclient);
						logger.debug(originalPath + "...Retry download url : " + downloadurl);
						if(!originalPath.equals(modifiedPath))
						logger.debug("....path modified......" );
					}
					else if (responseCode == HttpStatus.SC_UNAUTHORIZED)
					{
						// The new token is used by the following passes, after the backoff sleep.
						retry = true;
						retryCount++;
						sleepTime = sleepForGivenTime(sleepTime);
						authorizationTokenElementTemp =  office365Dao.getAccessToken(authorizationTokenElementTemp);
					}
					else if(responseCode != HttpStatus.SC_OK)
					{
						retry=true;
						retryCount++;
						// Only statuses other than 404 wait and double the delay.
						if(responseCode != HttpStatus.SC_NOT_FOUND){
							sleepTime = sleepForGivenTime(sleepTime);
						}
						logger.debug("..retry attempt for response code ...." + responseCode +"...."+ retryCount+"....."+authorizationTokenElementTemp.getEmailId());
						logger.debug("..retry url ...."+downloadurl);
						// on 404 try the alternative folder layouts one after another
						if(responseCode==404){
							if(!increOldStylePath){
								String cloudPath = chunkFile.getCloudStoragePath();
								if(StringUtils.isNotEmpty(cloudPath)){
								// An empty stored path skips the arithmetic and is used unchanged.
								// A non-numeric one throws here, and the catch below counts that
								// as a failed attempt.
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path + 1)+"";
								}
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(), "", cloudPath,pbFolderName);
								modifiedPath = cloudPath;
								logger.debug("...increOldStylePath..." +modifiedPath);
								increOldStylePath= true;
							}else if(!newPathCheckOnly && PCHelperConstant.getRetryOdbFolderValue()>0){
								String cloudPath = chunkFile.getCloudStoragePath();
								// This step uses the retry folder value alone as the folder
								// number, ignoring the stored path.
								cloudPath = (PCHelperConstant.getRetryOdbFolderValue()) +"";
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
								newPathCheckOnly= true;
								modifiedPath = cloudPath;
								logger.debug("...newPathCheck ..." +modifiedPath);
							}
							else if(!newPathCheck && PCHelperConstant.getRetryOdbFolderValue()>0){
								String cloudPath = chunkFile.getCloudStoragePath();
								if(StringUtils.isNotEmpty(cloudPath)){
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path + PCHelperConstant.getRetryOdbFolderValue())+"";
								}
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
								newPathCheck= true;
								modifiedPath = cloudPath;
								logger.debug("...newPathCheck ..." +modifiedPath);
							}else if(!newRetryPathCheck && PCHelperConstant.getRetryOdbFolderValue()>0){
								logger.debug("...Inside new logic...");
								int retryPath =0;
								// Checks with the current token whether folder
								// PB/device-folder/(retry value + offset) exists. While it does,
								// the download is tried there and maxRetryCount grows by one, so a
								// found folder adds a pass instead of using one up. The first
								// missing folder ends probing and leaves the URL unchanged for
								// that pass.
								retryPath = PCHelperConstant.getRetryOdbFolderValue()+newRetryPath;
								String cloudPath = ""+retryPath;
								logger.debug("...retryPath..." +retryPath);
								logger.debug("...downloadurl..." +downloadurl);
								String folderExistsPath = PCHelperConstant.getZallaviaLibraryUrlForFolderCheck(authorizationTokenElementTemp.getSharePointUrl(), authorizationTokenElementTemp.getAccountId(),"PB/"+userNameInPath+"/"+retryPath);
								boolean isFolderExists = office365Dao.isFolderExists(folderExistsPath, authorizationTokenElementTemp.getAccessToken());
								logger.debug(isFolderExists+"...isFolderExists..."+folderExistsPath);
								if(isFolderExists){
									downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
									modifiedPath = cloudPath;
									newRetryPath++;
									maxRetryCount++;
								}else{
									newRetryPathCheck= true;
									logger.debug("...Folder not exists....");
								}
								logger.debug("...newPathCheck ..." +modifiedPath);
							}else if(!decrementPath){
								String cloudPath = chunkFile.getCloudStoragePath();
								if(StringUtils.isNotEmpty(cloudPath)){
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path - 1)+"";
								}
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
								decrementPath = true;
								modifiedPath = cloudPath;
								logger.debug("...decre new path..." +modifiedPath);
							}else if(!incrementPath){
								String cloudPath = chunkFile.getCloudStoragePath();
								if(StringUtils.isNotEmpty(cloudPath)){
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path + 1)+"";
								}
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,pbFolderName);
								modifiedPath = cloudPath;
								logger.debug("...incre new path..." +modifiedPath);
								incrementPath = true;
							}else if(!oldStylePath){
								// Same stored path as the original request, now without the device
								// folder segment.
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(), "", chunkFile.getCloudStoragePath(),pbFolderName);
								oldStylePath=true;
								logger.debug("...oldStylePath restore ...");
							}else if(!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue()>0){
								String cloudPath = chunkFile.getCloudStoragePath();
								if(StringUtils.isNotEmpty(cloudPath)){
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path + PCHelperConstant.getRetryOdbFolderValue())+"";
								}
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(), "", cloudPath,pbFolderName);
								customOldStylePath=true;
								modifiedPath = cloudPath;
								logger.debug("...customOldStylePath retryodbValue ..." +modifiedPath);
							}else if(!decreOldStylePath){
								String cloudPath = chunkFile.getCloudStoragePath();
								if(StringUtils.isNotEmpty(cloudPath)){
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path - 1)+"";
								}
								downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(), fileName,authorizationTokenElementTemp.getAccountId(), "", cloudPath,pbFolderName);
								decreOldStylePath = true;
								modifiedPath = cloudPath;
								logger.debug("...decreOldStylePath..." +modifiedPath);
							}
						}
					}
					
			}
			catch (Exception e)
			{
				// A network failure or parse failure counts as an attempt and waits with the same
				// doubling delay as an error status.
				retry=true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
			}
			finally
			{
				// A pass that handed out no stream closes its client.
				if (bufferedInputStream == null) {
					HttpClientUtils.closeQuietly(httpclient);
				}
			}
		} while (retry && retryCount < maxRetryCount);
		
		return bufferedInputStream;
	}
	
	/**
	 * The stream handed to callers: each download builds its own client, so closing the stream
	 * closes that client too.
	 */
	private static BufferedInputStream clientClosingStream(InputStream inputStream, final HttpClient httpclient) {
		// Closes the underlying stream first and then the client, so the client is released even
		// if the stream close throws.
		return new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					HttpClientUtils.closeQuietly(httpclient);
				}
			}
		};
	}
	
	/**
	 * Builds the device folder segment from the MD5 of the UUID produced by MD5Generator. It reads
	 * the first eight bytes of that string's default-charset encoding as a big-endian long and
	 * writes the long in base 36. A negative long gives a leading minus sign, and an empty UUID
	 * gives an empty string.
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if(!StringUtils.isEmpty(deviceUUID)){
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			Long folderLong = ByteBuffer.wrap(md5Val.getBytes()).getLong();
			convertedString = Long.toString(folderLong, 36);
		}
		return convertedString;
	}
	
	/**
	 * Sleeps for the given time and returns it doubled, for example 5000 becomes 10000. If the
	 * sleep is interrupted, it logs and returns the time unchanged.
	 */
	private long sleepForGivenTime(long sleepTime) {
		long sleepTimeTemp = sleepTime;
		try {
			logger.debug( "SleepTime is"+sleepTimeTemp);
			Thread.sleep(sleepTimeTemp);
			int sleepMultiplier = 2;
			sleepTimeTemp = sleepTimeTemp * sleepMultiplier ;
			
		} catch (InterruptedException e1) {
			logger.error("Thread interupted error");
		}
		return sleepTimeTemp;
	}
}
