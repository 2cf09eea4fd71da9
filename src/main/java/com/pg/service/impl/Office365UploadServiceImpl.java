/*
 * Uploads chunk files to a remote document library over HTTP, and also counts, locates and deletes
 * them there and walks the library's folder tree to report crowded folders. Each call builds its
 * target URL through PCHelperConstant, often under a per-device folder derived from a hash of the
 * device id. Each request goes out directly, or through a proxy when all four proxy settings are
 * present. An upload runs uploadFileToODB → write → retryWrite: write handles the first answer and
 * retryWrite makes any further attempts, with expired tokens refreshed through office365Dao.
 * Failing users are kept out for a time through MemoryStore, using a shared lower-cased name set
 * plus per-status keys such as "403_" + name, and a BlackListUser record is saved when none is
 * found.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.domain.BlackListUser;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.LocalFileSystemService;
import com.pg.service.Office365UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collaborators arrive both by field injection and by setters; the two DAOs have setters only, so
 * they must be set before the upload, count or delete paths run, as each of those asks
 * office365Dao for the folder name.
 */
public class Office365UploadServiceImpl implements Office365UploadService {

	private static Logger logger = LoggerFactory.getLogger(Office365UploadServiceImpl.class);

	/**
	 * Read only by getThreadSize.
	 */
	private FileDao fileDao;

	/**
	 * Supplies the library folder name (always asked for cloud id 1 here), refreshes access
	 * tokens, stores service-account tokens and creates missing library folders.
	 */
	private Office365Dao office365Dao;

	/* use to encrypt and decrypt file */
	@Autowired
	private FileEncryptionService fileEncryptionService;
	
	@Autowired
	private LocalFileSystemService localFileSystemService;
	
	@Autowired
	private UtilService utilService;

	private static final String FOLDER_CREATION_FALSE_REFRESH_TOKEN = "Sucess for creating folder is false so refreshh the token";
	/**
	 * Prefix of the Authorization header value; the trailing space separates it from the token.
	 */
	private static final String BEARER = "Bearer ";
	/**
	 * Path fragment placed between the configured base URL and the cloud name in
	 * deleteEntryForBackup.
	 */
	private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";
	/**
	 * MemoryStore key of the shared Set of lower-cased user names for which write() refuses to
	 * upload at all.
	 */
	private static final String BLACK_LIST_USERS = "BlackListUsers";
	/**
	 * @param fileDao
	 *            the fileDao to set
	 */
	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	/**
	 * @param office365Dao
	 *            the office365Dao to set
	 */
	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	/**
	 * @param fileEncryptionService
	 *            the fileEncryptionService to set
	 */
	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Decodes Base64 text as UTF-8; if the charset were reported unsupported, the input string is
	 * handed back undecoded rather than null.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}

		return decodedString;
	}

	/**
	 * Returns the hashed name under which the chunk was stored, or an empty string when the token
	 * element is null, the access token is empty or write() reports failure, so callers only need
	 * an emptiness test.
	 */
	@Override
	public String uploadFileToODB(String accessToken, PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath, String deviceUUID, String gateWayName, String uploadingFileName,
			FileStatusElement fileStatusElement) {
		String encodedFileName = "";
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		String accessTokenTemp = accessToken;
		if (pciTokenElementTemp != null) {
			String userName = pciTokenElementTemp.getUserName();
			String accountId = pciTokenElementTemp.getAccountId();
			if (!StringUtils.isEmpty(accessTokenTemp)) {
				// Folder name is looked up for cloud id 1; an empty answer falls back to "PB".
				String pbFolderName = office365Dao.getOdbFolderName(1);
				if (StringUtils.isEmpty(pbFolderName)) {
					pbFolderName = "PB";
				}
				logger.debug("%^%^%^%^%^%^%^ AFTER...." + uploadingFileName);
				// The stored name is the MD5 of uploadingFileName in Base64 without padding, with
				// '/' turned into '_' so it cannot split the URL path; '+' is kept as it is.
				encodedFileName = convertStringTOBase64(uploadingFileName).replaceAll("/", "_");
				// uploadAdminAcc is passed as false, so the URL user segment becomes the device
				// hash when deviceUUID is set and stays empty otherwise.
				boolean uploadSuccess = write(pciTokenElementTemp.getSharePointUrl(), accessTokenTemp, encryptedFile,
						accountId, userName, pciTokenElementTemp, cloudStoragePath, encodedFileName, false,
						pbFolderName, deviceUUID, gateWayName, fileStatusElement);
				if (!uploadSuccess) {
					encodedFileName = "";
				}
			}
		}

		return encodedFileName;
	}

	/**
	 * Drops the text from the last '_' up to the last '.', or to the end when there is no dot,
	 * e.g. "abc_12.dat" loses "_12" and becomes "abc.dat". String.replace removes every occurrence
	 * of that text, not only the suffix. If the last '.' comes before the last '_', substring
	 * throws, the error is logged and the name comes back unchanged.
	 */
	private String getEncodedName(File encryptedFile) {
		String encryptedFileName = encryptedFile.getName();
		logger.debug("%^%^%^%^%^%^%^ BEFORE...." + encryptedFileName);

		try {
			if (encryptedFile.getName().contains("_")) {
				String charToRemove = "";
				if (encryptedFile.getName().contains(".")) {
					charToRemove = encryptedFile.getName().substring(encryptedFile.getName().lastIndexOf("_"),
							encryptedFile.getName().lastIndexOf("."));
				} else {
					charToRemove = encryptedFile.getName().substring(encryptedFile.getName().lastIndexOf("_"),
							encryptedFile.getName().length());
				}
				logger.debug("%^%^%^%^%^%^%^ REMOVING CHAR .... " + charToRemove);
				encryptedFileName = encryptedFileName.replace(charToRemove, "");
			}
		} catch (Exception e) {
			logger.error("error in Encoding the chunk name " + encryptedFileName + e.getMessage());
			logger.trace("" + e);
		}
		return encryptedFileName;
	}

	/**
	 * Turns a device id into a short folder name: the first 8 bytes of the MD5 string, in the
	 * default charset, are read as a big-endian long and printed in base 36. The same id always
	 * gives the same name, and an empty id gives "". A long whose top bit is set prints with a
	 * leading '-', and fewer than 8 bytes would make getLong throw.
	 */
	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			Long folderLong = ByteBuffer.wrap(md5Val.getBytes()).getLong();
			convertedString = Long.toString(folderLong, 36);
		}
		return convertedString;
	}

	/**
	 * Sends one upload POST and decides from its status what follows; returns true only if the
	 * file ended up stored, or for a 400, found already present. Any failure whose first status
	 * was not 429 or 503 adds the user to the shared blacklist set at the end.
	 */
	private boolean write(String sharePointURL, String token, File file, String accountId, String userName,
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, String encodedFileName,
			boolean uploadAdminAcc, String pbFolderName, String deviceUUID, String gateWayName,
			FileStatusElement fileStatusElement) {
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		String userNameToGetUrl = userName;
		String tokenTemp = token;
		// Cloud id 1 is the id under which blacklist records are looked up and saved.
		int cloudId = 1;
		boolean uploadSuccess = false;
		// Only an admin-account upload keeps userName as the URL segment, and even that is
		// overwritten by the device hash whenever deviceUUID is set, so the device folder wins.
		if (!uploadAdminAcc) {
			userNameToGetUrl = "";
		}
		// derive an extra folder name from the device unique id
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameToGetUrl);
		}
		String uploadurl = PCHelperConstant.getZallaviaLibraryUrl(sharePointURL, accountId, userNameToGetUrl,
				cloudStoragePath, pbFolderName);
		// With overwrite=false the server refuses a name that already exists; the 400 branch below
		// then checks for an existing copy.
		String fileUrl = uploadurl + "/Files/add(overwrite=false,url='" + encodedFileName + "')";
		logger.debug(file.length() + "...url>>>>>>>>>>>" + fileUrl);
		HttpPost httpPost = new HttpPost(fileUrl);
		httpPost.setEntity(new FileEntity(file, "*/*"));
		httpPost.addHeader("Authorization", BEARER + tokenTemp);
		httpPost.addHeader("Accept", "application/json;odata=verbose");
		// User-Agent is set only when a decoration value is configured.
		if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
			httpPost.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
			logger.debug("..add THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
		}
		logger.debug("..check THROTTLE_DECOR...............");
		HttpResponse result = null;
		HttpClient httpclient = null;
		// A proxy is used only when user name, password, host and a positive port are all set;
		// otherwise the shared SSL client goes straight out.
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		boolean isProxyEnabled = false;
		int responseCode = 0;
		try {
			
			// A user already in the blacklist set is refused before any network call. Returning
			// from inside the try skips the blacklist step after the finally block, so the entry
			// is not stored again.
			Object storedValue = MemoryStore.get(BLACK_LIST_USERS);
			if(storedValue != null) {
				@SuppressWarnings("unchecked")
				Set<String> blackUsersList = (Set<String>) storedValue;
				// blacklisted names are stored in lower case
				if(blackUsersList.contains(StringUtils.lowerCase(userName))) {
					logger.debug("...user is blacklisted.... " + userName);
					return false;
				}
			}
			
			// without proxy
			if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
					|| port <= 0) {
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpPost);
			} else {
				// with proxy
				isProxyEnabled = true;
				// Proxy credentials are scoped to the proxy host and port only.
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider)
						.build();
				HttpHost proxy = new HttpHost(host, port);
				// 10 s each for connecting, leasing a pooled connection and waiting for data; the
				// direct path keeps whatever limits HttpClientUtil's client has.
				int timeout = 10;
				RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
						.setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).setProxy(proxy)
						.build();
				httpPost.setConfig(config);
				result = httpclient.execute(httpPost);
			}

			// result is non-null here because execute either returns or throws into the catch
			// below.
			responseCode = result.getStatusLine().getStatusCode();
			logger.debug(result.getStatusLine().getReasonPhrase() + "...Response status code for user : "
					+ userNameToGetUrl + "....." + responseCode);

			// The folder path to create gets the device hash as a prefix when there is one, e.g.
			// hash "k3x" and path "5" give "k3x/5".
			String pathTobeCreated = cloudStoragePath;
			if (!StringUtils.isEmpty(userNameToGetUrl)) {
				pathTobeCreated = userNameToGetUrl + "/" + cloudStoragePath;
			}
			// 401: refresh the token once and save it (a service account through the DAO with
			// cloud id 1, anyone else through UtilService), then let retryWrite upload with it. A
			// null refreshed element leaves the upload failed.
			if (responseCode == 401) {
				// GET NEW TOKEN
				uploadSuccess = false;
				pciTokenElementTemp = office365Dao.getAccessToken(pciTokenElementTemp);
				if (pciTokenElementTemp != null) {
					tokenTemp = pciTokenElementTemp.getAccessToken();
					if (pciTokenElementTemp.isServiceAcct()) {
						office365Dao.updatePciAuthorizationTokensForServiceAcct(1,
								pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getRefreshToken());
					} else {
						utilService.updatePciAuthorizationToken(pciTokenElementTemp, userName);
					}
					uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
							pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled,
							gateWayName, fileStatusElement);
				}

			} else if (responseCode == 403) {
				try {
					logger.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%INSIDE403..................." + pathTobeCreated);
					// need to share the library folder to the respective user
					boolean success = office365Dao.createLibraryIfNotExists(pciTokenElementTemp.getSharePointUrl(),
							pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getAccountId(), pbFolderName,
							pathTobeCreated);
					// 403: the path is created with the token element's own URL, token and
					// account; success leads to a retry, failure blocks the user.
					uploadSuccess = false;
					if (success) {
						// retry write
						uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
								pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled,
								gateWayName, fileStatusElement);
					} else {
						// The "403_" key is stored for 1800000 ms (30 minutes); while it exists no
						// further BlackListUser record is attempted, and a record is saved only if
						// UtilService finds none for this user and gateway.
						String userBlockedForWrite = "403_" + userName;
						storedValue = MemoryStore.get(userBlockedForWrite);
						if (storedValue == null) {
							// blocked for 30 minutes
							MemoryStore.add(userBlockedForWrite, userName,
									1800000L);
							
							if(utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName) == null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("" + 403);
								blackListUser.setUserName(userName);
								blackListUser.setLocalHost(PCHelperConstant.getComponentName());
								utilService.saveBlackListUser(cloudId, blackListUser);
							}
						}
					}
				} catch (Exception e) {
					logger.error("..responseCode 403..... " + e.getMessage());
					logger.error("..responseCode 403..... " + e);
				}

			} else if (responseCode == 404) {
				// 404: try to create the path; if that fails, refresh the token and try the create
				// again. Only a successful create leads to retryWrite. A second failure blocks the
				// user under "404_" for 30 minutes and saves a record when none exists.
				logger.debug("...before calling createLibraryIfNotExists... " + pathTobeCreated);
				boolean success = office365Dao.createLibraryIfNotExists(pciTokenElementTemp.getSharePointUrl(),
						pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getAccountId(), pbFolderName,
						pathTobeCreated);
				if (!success) {
					// retry with access token
					pciTokenElementTemp = office365Dao.getAccessToken(pciTokenElementTemp);
					if (pciTokenElementTemp != null) {
						tokenTemp = pciTokenElementTemp.getAccessToken();
						success = office365Dao.createLibraryIfNotExists(pciTokenElementTemp.getSharePointUrl(),
								pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getAccountId(), pbFolderName,
								pathTobeCreated);
						// On success the refreshed token is used for the retry and then persisted,
						// here through UtilService in every case.
						if (success) {
							// retry write
							uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
									pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled,
									gateWayName, fileStatusElement);

							// update access token
							utilService.updatePciAuthorizationToken(pciTokenElementTemp, userName);
						} else {
							// set user as not mapped
							logger.debug(" user not mapped .... " + userName);
							uploadSuccess = false;
							String userBlockedForWrite = "404_" + userName;
							storedValue = MemoryStore.get(userBlockedForWrite);
							if (storedValue == null) {
								MemoryStore.add(userBlockedForWrite, userName,
										1800000L);
								if(utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName) == null) {
									BlackListUser blackListUser = new BlackListUser();
									blackListUser.setResponseCode("" + 404);
									blackListUser.setUserName(userName);
									blackListUser.setLocalHost(PCHelperConstant.getComponentName());
									utilService.saveBlackListUser(cloudId, blackListUser);
								}
							}
						}
					}
				} else {
					// The path existed or was just created with the original token, so the upload
					// is retried without a refresh.
					uploadSuccess = false;
					// retry write
					uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
							pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled,
							gateWayName, fileStatusElement);
				}
			} else if (responseCode == 400) {
				// upload failed case. chunk might be have already uploaded by
				// other component
				String chunkPath = userNameToGetUrl + "/" + cloudStoragePath;
				// 400: a GET checks whether the same name already exists there; a 200 counts as
				// success and is flagged on fileStatusElement as an existing chunk. chunkPath
				// always has a '/' after the device segment, so with no device hash it starts with
				// '/'.
				uploadSuccess = checkIfFileAlreadyExists(chunkPath, encodedFileName, pbFolderName, pciTokenElementTemp,
						uploadSuccess, proxyUserName, password, host, port);
				fileStatusElement.setChunkAlreadyExist(uploadSuccess);
			} else if (responseCode != 200) {
				// Retry Logic
				uploadSuccess = false;
				// Any other non-200 status, e.g. 500, 429 or 503, goes straight to retryWrite.
				uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
						pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled,
						gateWayName, fileStatusElement);
			}
			// Only a first answer of exactly 200 sets success here; 201 or another 2xx code was
			// already sent to retryWrite above.
			if (responseCode == 200) {
				uploadSuccess = true;
			}
		} catch (Exception e) {
			// Network or parsing errors on the first attempt also end in retryWrite; responseCode
			// is still 0 in that case.
			uploadSuccess = false;
			logger.trace("" + e);
			logger.error("Exception While Writting :" + e.getMessage());
			// Retry Logic
			uploadSuccess = retryWrite(sharePointURL, tokenTemp, file, accountId, userNameToGetUrl,
					pciTokenElementTemp, cloudStoragePath, encodedFileName, pbFolderName, isProxyEnabled, gateWayName,
					fileStatusElement);
		} finally {
			// Release and close run on every path, including the early return for a blacklisted
			// user.
			httpPost.releaseConnection();
			HttpClientUtils.closeQuietly(httpclient);
		}
		// check if it is failed due to throttling or connection failure
		if (!uploadSuccess) {
			logger.debug("Response code...:" + responseCode + " for the userName..." + userName);
		}
		// responseCode holds the first answer only. A 429 or 503 there keeps the user off the
		// shared set even if every retry also failed, while any other failure, including an
		// exception (code 0), adds the name. The whole set is stored again under the same key with
		// 1800000 ms.
		if (!uploadSuccess && responseCode != 429
				&& responseCode != 503) {
			Set<String> blackUsersList = new HashSet<>();
			Object storedBlackList = MemoryStore.get(BLACK_LIST_USERS);
			if (storedBlackList != null) {
				blackUsersList = (Set<String>) storedBlackList;
			}
			// userName must not be null here, since toLowerCase is called on it directly.
			blackUsersList.add(userName.toLowerCase());
			logger.debug("......marking user as blacklisted ..code..." + responseCode);
			MemoryStore.add(BLACK_LIST_USERS, blackUsersList,
					1800000L);
		}
		return uploadSuccess;
	}

	/**
	 * Probes the target with a GET. Returns true only on 200; any other status or an exception
	 * returns previousUploadSuccess unchanged.
	 */
	private boolean checkIfFileAlreadyExists(String cloudStoragePath, String encodedFileName, String pbFolderName,
			PciAuthorizationTokenElement pciTokenElementTemp, boolean previousUploadSuccess, String proxyUserName,
			String password, String host, int port) {
		boolean uploadSuccess = previousUploadSuccess;
		// The URL is built with an empty user segment because the caller has already put the
		// device folder into cloudStoragePath.
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(pciTokenElementTemp.getSharePointUrl(),
				encodedFileName, pciTokenElementTemp.getAccountId(), "", cloudStoragePath, pbFolderName);

		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader("Authorization", BEARER + pciTokenElementTemp.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");
		HttpClient httpclient = null;
		try {
			HttpResponse result = null;

			if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
					|| port <= 0) {
				logger.debug(" without proxy ...");
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			} else {
				logger.debug(" using proxy ...");
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider)
						.build();
				HttpHost proxy = new HttpHost(host, port);
				// The proxy GET gets no timeouts, unlike the upload POST.
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			}

			int statusCode = result.getStatusLine().getStatusCode();
			logger.debug(" already exists check Response status code: " + statusCode);
			if (statusCode == 200) {
				uploadSuccess = true;
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :" + e.getMessage());
		} finally {
			HttpClientUtils.closeQuietly(httpclient);
		}
		return uploadSuccess;
	}

	/**
	 * Repeats the upload for up to three passes. userName here receives write's URL folder segment
	 * (device hash or ""), and that value is what the token update and the blacklist keys and
	 * records use. retryCount steers the loop: a 401 adds one, 429 and other non-200 codes set it
	 * to 3 so this pass is the last, and generic exceptions add one after a pause.
	 */
	private boolean retryWrite(String sharePointURL, String token, File file, String accountId, String userName,
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, String encodedFileName,
			String pbFolderName, boolean proxyEnabled, String gateWayName, FileStatusElement fileStatusElement) {

		String tokenTemp = token;
		int retryCount = 0;
		int sleepMultiplier = 1;
		int cloudId = 1;
		// sleepTime starts at 60000 ms and doubles after each pause (60 s, then 120 s); only
		// generic exceptions pause.
		long sleepTime = 60000L * sleepMultiplier;
		PciAuthorizationTokenElement pciTokenElementTemp = pciTokenElement;
		HttpPost httpPost = null;
		boolean retry = false;
		boolean uploadSuccess = false;

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		do {
			retry = false;
			uploadSuccess = true;
			HttpClient httpclient = null;
			try {
				// The request is rebuilt on every pass because the token may have changed after a
				// 401.
				String uploadurl = PCHelperConstant.getZallaviaLibraryUrl(sharePointURL, accountId, userName,
						cloudStoragePath, pbFolderName);

				String fileUrl = uploadurl + "/Files/add(overwrite=false,url='" + encodedFileName + "')";
				httpPost = new HttpPost(fileUrl);
				httpPost.setEntity(new FileEntity(file, "*/*"));
				httpPost.addHeader("Authorization", BEARER + tokenTemp);
				httpPost.addHeader("Accept", "application/json;odata=verbose");
				if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					httpPost.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
				}
				logger.debug("..RETRY THROTTLE_DECOR...............");
				HttpResponse result = null;
				// proxyEnabled comes from write instead of being worked out again, so retries take
				// the same route as the first attempt.
				if (!proxyEnabled) {
					httpclient = HttpClientUtil.getSSlConnection();
					result = httpclient.execute(httpPost);
				} else {
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port),
							new UsernamePasswordCredentials(proxyUserName, password));
					httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider)
							.build();
					HttpHost proxy = new HttpHost(host, port);
					int timeout = 10;
					RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
							.setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).setProxy(proxy)
							.build();
					httpPost.setConfig(config);
					result = httpclient.execute(httpPost);
				}

				int responseCode = result.getStatusLine().getStatusCode();
				logger.debug(
						"Response status code: " + responseCode + "result message" + result.getStatusLine().getReasonPhrase());
				// 401: refresh and save the token, then go round again. The refreshed element is
				// used right away, so the refresh must not return null.
				if (responseCode == 401) {
					// GET NEW TOKEN
					pciTokenElementTemp = office365Dao.getAccessToken(pciTokenElementTemp);
					tokenTemp = pciTokenElementTemp.getAccessToken();

					if (pciTokenElementTemp.isServiceAcct()) {
						office365Dao.updatePciAuthorizationTokensForServiceAcct(1,
								pciTokenElementTemp.getAccessToken(), pciTokenElementTemp.getRefreshToken());
					} else {
						utilService.updatePciAuthorizationToken(pciTokenElementTemp, userName);
					}

					uploadSuccess = false;
					retry = true;
					retryCount = retryCount + 1;
				} else if (responseCode == 429) {
					uploadSuccess = false;
					retry = true;
					// 429: retryCount 3 makes this the last pass. The Retry-After seconds become
					// the block time in milliseconds, e.g. "120" gives 120000 ms under "429_" +
					// userName. A missing or non-numeric header throws inside and is only logged.
					retryCount = 3;

					try {
						String value = result.getFirstHeader("Retry-After").getValue();
						logger.debug("*****************429head**************************" + value);
						long waitTime = Long.parseLong(value);
						String userBlockedForWrite = "429_" + userName;
						Object blockedUser = MemoryStore.get(userBlockedForWrite);
						if (blockedUser == null) {
							MemoryStore.add(userBlockedForWrite, userName,
									waitTime * 1000L);
							
							if(utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName) == null) {
								BlackListUser blackListUser = new BlackListUser();
								blackListUser.setResponseCode("" + 429);
								blackListUser.setUserName(userName);
								blackListUser.setLocalHost(PCHelperConstant.getComponentName());
								utilService.saveBlackListUser(cloudId, blackListUser);
							}
						}
					} catch (Exception e) {
						logger.debug("Exception while retry....." + e.getMessage());
						logger.debug("Exception while retry....." + e);
					}
					// Do not retry for this, as other threads can still retry.
					// it may increase the blocking time frame.
				} else if (responseCode == 404) {
					// 404 and 403 each block for 30 minutes and stop, since retry stays false.
					String userBlockedForWrite = "404_" + userName;
					Object blockedUser = MemoryStore.get(userBlockedForWrite);
					if (blockedUser == null) {
						MemoryStore.add(userBlockedForWrite, userName,
								1800000L);
						
						if(utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("" + 404);
							blackListUser.setUserName(userName);
							blackListUser.setLocalHost(PCHelperConstant.getComponentName());
							utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}
					uploadSuccess = false;
					// Do not retry for this, as other threads can still retry.
					// it may increase the blocking time frame.
				} else if (responseCode == 403) {
					String userBlockedForWrite = "403_" + userName;
					Object blockedUser = MemoryStore.get(userBlockedForWrite);
					if (blockedUser == null) {
						MemoryStore.add(userBlockedForWrite, userName,
								1800000L);
						if(utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName) == null) {
							BlackListUser blackListUser = new BlackListUser();
							blackListUser.setResponseCode("" + 403);
							blackListUser.setUserName(userName);
							blackListUser.setLocalHost(PCHelperConstant.getComponentName());
							utilService.saveBlackListUser(cloudId, blackListUser);
						}
					}
					uploadSuccess = false;
					// Do not retry for this, as other threads can still retry.
					// it may increase the blocking time frame.
				} else if (responseCode == 400) {
					// upload failed case. chunk might be have already uploaded by
					// other component
					String chunkPath = userName + "/" + cloudStoragePath;
					// A 400 is handled as in write, with this method's userName as the device
					// segment of the probe path.
					uploadSuccess = checkIfFileAlreadyExists(chunkPath, encodedFileName, pbFolderName,
							pciTokenElementTemp, uploadSuccess, proxyUserName, password, host, port);
					fileStatusElement.setChunkAlreadyExist(uploadSuccess);
				} else if (responseCode != 200) {
					// A 503 with a numeric Retry-After blocks "503_" + userName for that many
					// seconds; with or without the header the code then sets retryCount to 3 and
					// stops.
					if (responseCode == 503) {
						if (result != null && result.getFirstHeader("Retry-After") != null) {

							String value = result.getFirstHeader("Retry-After").getValue();
							try {
								logger.debug("*****************503 head**************************" + value);
								long waitTime = Long.parseLong(value);
								String userBlockedForWrite = "503_" + userName;
								Object blockedUser = MemoryStore.get(userBlockedForWrite);
								if (blockedUser == null) {
									MemoryStore.add(userBlockedForWrite, userName,
											waitTime * 1000L);
									
									if(utilService.getBlackListUserbyNameAndLocalHost(cloudId, userName, gateWayName) == null) {
										BlackListUser blackListUser = new BlackListUser();
										blackListUser.setResponseCode("" + 503);
										blackListUser.setUserName(userName);
										blackListUser.setLocalHost(PCHelperConstant.getComponentName());
										utilService.saveBlackListUser(cloudId, blackListUser);
									}
								}
							} catch (Exception e) {
								logger.debug("Exception while retry....." + e.getMessage());
								logger.debug("Exception while retry....." + e);
							}

							// Do not retry for this, as other threads can still
							// retry.
							// it may increase the blocking time frame.
							logger.debug("......retry for 503...... " + value);
							// header is not null. mark user as blacksuted for wait time
						} else {
							logger.debug("result is null and status code is 503....");
						}
					}

					uploadSuccess = false;
					retry = true;
					retryCount = 3;
				}
				// As in write, only exactly 200 counts as stored.
				if (responseCode == 200) {
					uploadSuccess = true;
				}
			} catch (UnknownHostException e) {
				logger.error("unknown host exception .... " + e.getMessage());
				logger.error("unknown host exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount = 2;
			} catch (SocketException e) {
				logger.error("....SocketException exception .... " + e.getMessage());
				logger.error("....SocketException exception .... " + e);
				uploadSuccess = false;
				retry = true;
				retryCount = 2;
			} catch (Exception e) {
				uploadSuccess = false;
				retry = true;
				retryCount = retryCount + 1;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retrying Writting :" + e.getMessage());
			} finally {
				if (httpPost != null) {
					httpPost.releaseConnection();
				}
				HttpClientUtils.closeQuietly(httpclient);
			}
		} while (retry && retryCount < 3);

		return uploadSuccess;

	}

	/**
	 * Blocks the calling thread for sleepTime ms and returns twice that, e.g. 5000 → 10000; if
	 * interrupted, it logs and returns the same value undoubled.
	 */
	private long sleepForGivenTime(long sleepTime) {
		long sleepTimeTemp = sleepTime;
		try {
			logger.debug("SleepTime is" + sleepTimeTemp);
			Thread.sleep(sleepTimeTemp);
			int sleepMultiplier = 2;
			sleepTimeTemp = sleepTimeTemp * sleepMultiplier;
		} catch (InterruptedException e1) {
			logger.error("Thread interupted error");
		}
		return sleepTimeTemp;
	}

	@Override
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		// Delegates the refresh to office365Dao; nothing is saved here.
		return office365Dao.getAccessToken(pciAuthorizationTokenElement);
	}

	/**
	 * Returns the thread size for the given cloud.
	 */
	@Override
	public long getThreadSize(String cloudName) {

		return fileDao.getThreadSize(cloudName);
	}

	/**
	 * @param localFileSystemService the localFileSystemService to set
	 */
	public void setLocalFileSystemService(LocalFileSystemService localFileSystemService) {
		this.localFileSystemService = localFileSystemService;
	}
	/**
	 * Posts backupId and dedupedBkId as multipart form fields to the configured base URL +
	 * PARACLOUD_CLOUD_PATH + cloudName + "/externalbackup/" + userName + "/delete/". The answer is
	 * only logged, and backupId is returned whatever happens; failures are logged only.
	 */
	protected String deleteEntryForBackup(String backupId, String cloudName, String userName, String dedupedBkId) {
		logger.debug("Delete entry for backup ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();

		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_PATH + cloudName
				+ "/externalbackup/" + userName + "/delete/";
		HttpPost httpPost = new HttpPost(url);
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("backupId", new StringBody(backupId));
			entity.addPart("dedupedBkId", new StringBody(dedupedBkId));
			httpPost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpPost);
			Header[] headerarr = response.getAllHeaders();
			for (Header header : headerarr) {
				if ("isFileDeleted".equals(header.getName())) {
					logger.debug("Deleted backup Id for file ..... " + header.getName());
				}
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Deleting Entry For Backup :" + e.getMessage());
		} finally {
			httpPost.releaseConnection();
			// Idle connections are closed and the connection manager of this freshly obtained
			// client is shut down once the request is over.
			httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();
		}
		return backupId;
	}
	
	/**
	 * MD5 gives 16 bytes, and Base64 of 16 bytes is 24 characters whose last two are always "=="
	 * padding, so cutting two leaves 22 characters. A null name returns null.
	 */
	private  String convertStringTOBase64(String name) {
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
			logger.debug("ecncoded value for given string is " + base64EncodeString);
		}
		return base64EncodeString;
	}
	
	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciAuthorizationTokenElement,
			String cloudStoragePath, String deviceUUID) {
		// The public entry always allows one token refresh on a 401.
		return getCountOfFilesInFolder(pciAuthorizationTokenElement, cloudStoragePath, deviceUUID, true);
	}

	/**
	 * refreshOn401: a 401 refreshes the token and asks once more with it, and a 401 to that ends
	 * in 0, so a token the refresh cannot mend (e.g. an account without the right) stops there.
	 */
	private int getCountOfFilesInFolder(PciAuthorizationTokenElement pciAuthorizationTokenElement,
			String cloudStoragePath, String deviceUUID, boolean refreshOn401) {
		String userNameToGetUrl = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameToGetUrl = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameToGetUrl);
		}

		PciAuthorizationTokenElement pciTokenElement = pciAuthorizationTokenElement;
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String zallaViaFolderPath = PCHelperConstant.getZallaviaLibraryUrl(pciTokenElement.getSharePointUrl(),
				pciTokenElement.getAccountId(), userNameToGetUrl, cloudStoragePath, pbFolderName);
		logger.debug(" latest PATH from onedrive ............ " + zallaViaFolderPath);
		int count = 0;
		// Item count endpoint: the folder URL plus "/itemcount"; the JSON answer is read from
		// d.ItemCount.
		String fileUrl = zallaViaFolderPath + "/itemcount";

		HttpGet httpGet = new HttpGet(fileUrl);
		httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		HttpResponse result = null;
		HttpClient httpclient = null;
		try {

			String proxyUserName = PCHelperConstant.getProxyUserName();
			String password = PCHelperConstant.getProxyPassword();
			String host = PCHelperConstant.getProxyHost();
			int port = PCHelperConstant.getProxyPort();

			if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
					|| port <= 0) {
				// without proxy
				logger.debug(" #$##$@$ without proxy .getCountOfFilesInFolder.." + fileUrl);
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			} else {
				// with proxy
				logger.debug(" #$##$@$ using proxy .getCountOfFilesInFolder.." + fileUrl);
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider)
						.build();
				HttpHost proxy = new HttpHost(host, port);
				// Proxy timeouts here are 5 s, half those of the upload requests.
				int timeout = 5;
				RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
						.setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).setProxy(proxy)
						.build();
				httpGet.setConfig(config);
				result = httpclient.execute(httpGet);
			}

			int statusCode = result.getStatusLine().getStatusCode();
			// The refreshed token is saved under the element's own user name before asking again;
			// a null refresh falls through to the non-200 return of 0.
			if (statusCode == 401 && refreshOn401) {
				logger.debug(" token expired ........... retry count .....");
				pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
				if (pciTokenElement != null) {
					utilService.updatePciAuthorizationToken(pciTokenElement, pciTokenElement.getUserName());
					return getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID, false);
				}
			}

			// Any non-200 status, a second 401 included, returns 0, which looks the same as an
			// empty folder.
			if (statusCode != 200) {
				logger.error(" path doesnot exists ......... " + statusCode);
				return count;
			}
			logger.debug(" status code ................ " + statusCode);
			// A missing "d" or ItemCount, or a non-numeric value, makes the JSON parse or parseInt
			// throw, and the catch then returns 0.
			String json = EntityUtils.toString(result.getEntity());
			JSONObject jsonObject = new JSONObject(json);
			String itemCount = jsonObject.optString("d");
			if (itemCount != null) {
				jsonObject = new JSONObject(itemCount);
				itemCount = jsonObject.optString("ItemCount");
				count = Integer.parseInt(itemCount);
			}
			logger.debug(" item count ................ " + itemCount);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Getting Count of Files In Folder :" + e.getMessage());
			return count;
		} finally {
			httpGet.releaseConnection();
			HttpClientUtils.closeQuietly(httpclient);
		}
		return count;
	}
	
	/**
	 * Returns a fresh FileStatusElement whose delete flag is set only on a 200; not found, other
	 * statuses and exceptions all return it unchanged.
	 */
	@Override
	public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement, String fileName,
			String cloudStoragePath, String deviceUUID) {
		String fileNameTemp = fileName;
		FileStatusElement fileStatusElement = new FileStatusElement();
		PciAuthorizationTokenElement authorizationTokenElementTemp = pciTokenElement;
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}

		logger.debug(".................." + fileNameTemp);
		// First locates the file by probing candidate folders with GETs; only a found URL leads to
		// a delete request.
		String deleteurl = getFilePathToDelete(pciTokenElement, fileNameTemp, cloudStoragePath, deviceUUID);
		if (StringUtils.isEmpty(deleteurl)) {
			logger.debug("File not found on any path so return false ");
			return fileStatusElement;
		}
		// Drops the last seven characters of the found URL to form the URL that the delete is
		// posted to.
		String deleteFileUrl = deleteurl.substring(0, deleteurl.length() - 7);
		int retryCount = 0;
		boolean retry = false;
		// At most two passes; the second runs only after a 401, with a refreshed token that is not
		// saved anywhere.
		do {
			retry = false;
			logger.debug(retryCount + "..retrycount...url>>>>>>>>>>>" + deleteFileUrl);
			HttpPost httpPost = new HttpPost(deleteFileUrl);
			httpPost.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
			httpPost.addHeader("Accept", "application/json;odata=verbose");
			// The X-HTTP-Method header asks the server to treat this POST as a DELETE.
			httpPost.addHeader("X-HTTP-Method", "DELETE");
			HttpResponse result = null;
			String proxyUserName = PCHelperConstant.getProxyUserName();
			String password = PCHelperConstant.getProxyPassword();
			String host = PCHelperConstant.getProxyHost();
			int port = PCHelperConstant.getProxyPort();
			try {
				result = executeRequest(httpPost, proxyUserName, password, host, port);
				int responseCode = result.getStatusLine().getStatusCode();
				logger.debug("Response Code.." + responseCode);

				if (responseCode == 200) {
					fileStatusElement.setDeleteStatus(true);
					return fileStatusElement;
				} else if (responseCode == 401) {
					logger.debug("inside get access token...");
					// GET NEW TOKEN
					retry = true;
					retryCount = retryCount + 1;
					authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);
				}
				logger.debug("retry...." + retry + " count:" + retryCount);
			} catch (Exception e) {
				logger.error("error while trying to delete file...." + e.getMessage());
				logger.error("error while trying to delete file...." + e);
				return fileStatusElement;
			}
		} while (retry && retryCount < 2);

		return fileStatusElement;
	}

	/**
	 * Sends the POST directly, or through the configured proxy when user name, password, host and
	 * a positive port are all set. Proxy requests get 10 s connect, lease and read limits. The
	 * request's client is closed before this returns, so only the answer's status line and headers
	 * can be read.
	 */
	private HttpResponse executeRequest(HttpPost httpPost, String proxyUserName, String password, String host, int port)
			throws IOException, ClientProtocolException {
		HttpResponse result;
		HttpClient httpclient = null;
		try {
			if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
					|| port <= 0) {
				// without proxy
				httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpPost);
			} else {
				// with proxy
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
				HttpHost proxy = new HttpHost(host, port);
				int timeout = 10;
				RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
						.setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).setProxy(proxy)
						.build();
				httpPost.setConfig(config);
				result = httpclient.execute(httpPost);
			}
		} finally {
			HttpClientUtils.closeQuietly(httpclient);
		}
		return result;
	}

	/**
	 * Probes candidate locations with GET until one answers 200 and returns that URL, or returns
	 * null after eight counted attempts. It starts at the device folder with chunkFilePath, and
	 * each 404 switches to the next untried candidate. Other failures retry the same URL after a
	 * pause that starts at 5 s and doubles.
	 */
	public String getFilePathToDelete(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
			String chunkFilePath, String deviceUUID) {
		logger.debug("Retrying file delete form ODB");
		String pbFolderName = office365Dao.getOdbFolderName(1);
		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;
		String userNameInPath = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			userNameInPath = getUniqueODUserFolder(deviceUUID);
			logger.debug("....device unique id ....... " + userNameInPath);
		}

		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(authorizationTokenElementTemp.getSharePointUrl(),
				fileName, authorizationTokenElementTemp.getAccountId(), userNameInPath, chunkFilePath, pbFolderName);

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();

		// Each flag marks one fallback candidate as used, so the next 404 moves on. With
		// chunkFilePath "5" and getRetryOdbFolderValue() 2, the URLs are tried in the order
		// device/5, root/6, device/7, device/4, device/6, root/5, root/7, root/4, where root means
		// an empty user segment.
		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;
		boolean oldStylePath = false; // old style cloud_0
		boolean customOldStylePath = false; // old style
		boolean increOldStylePath = false; // old style
		boolean decreOldStylePath = false;// old style
		int retryCount = 0;

		int sleepMultiplier = 1;
		// 5000 ms first pause, doubled each time: 5, 10, 20, 40 s and so on.
		long sleepTime = 5000L * sleepMultiplier;

		boolean retry = false;
		do {
			retry = false;
			HttpResponse result;
			HttpGet httpGet = null;
			HttpClient httpclient = null;
			String modifiedPath = chunkFilePath;
			try {
				logger.debug(downloadurl + "......download path........." + retryCount);
				httpGet = new HttpGet(downloadurl);
				httpGet.addHeader("Authorization", BEARER + authorizationTokenElementTemp.getAccessToken());
				httpGet.addHeader("Accept", "application/json;odata=verbose");
				httpGet.addHeader("Content-Type", "*/*");
				if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
					httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
					logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
				}
				if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
						|| port <= 0) {
					// without proxy
					logger.debug(" without proxy ...");
					httpclient = HttpClientUtil.getSSlConnection();
					result = httpclient.execute(httpGet);
				} else {
					// with proxy
					logger.debug(" using proxy ...");
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port),
							new UsernamePasswordCredentials(proxyUserName, password));
					httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider)
							.build();
					HttpHost proxy = new HttpHost(host, port);
					RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
					httpGet.setConfig(config);
					result = httpclient.execute(httpGet);
				}

				int responseCode = result.getStatusLine().getStatusCode();
				logger.debug(">>>>>>>>>>>>>>>>>Retry Response status code: " + responseCode);
				// The URL that answered is returned as it is; deleteFileFromODB trims its tail.
				if (responseCode == 200) {
					logger.debug("File found so return path is " + downloadurl);
					return downloadurl;
				} else if (responseCode == 401) {

					// GET NEW TOKEN
					retry = true;
					retryCount = retryCount + 1;
					// A 401 pauses, then refreshes the token without saving it and repeats the
					// same URL.
					sleepTime = sleepForGivenTime(sleepTime);
					authorizationTokenElementTemp = office365Dao.getAccessToken(authorizationTokenElementTemp);
				} else if (responseCode != 200) {
					retry = true;
					retryCount = retryCount + 1;
					// A 404 moves on without a pause; any other status pauses and repeats the
					// current URL, since only the 404 branch below changes it.
					if (responseCode != 404) {
						sleepTime = sleepForGivenTime(sleepTime);
					}
					logger.debug("..retry attempt for response code ...." + responseCode + "...." + retryCount + "....."
							+ authorizationTokenElementTemp.getEmailId());
					logger.debug("..retry url ...." + downloadurl);

					// On a 404 the fallbacks below are taken in a fixed order; once every flag is
					// set, a further 404 leaves the URL as it is and only counts toward the limit
					// of eight.
					if (responseCode == 404) {
						// The first fallback drops the device folder and adds one. chunkFilePath
						// must parse as an int, else the NumberFormatException lands in the catch,
						// which pauses and repeats the same URL. An empty chunkFilePath is used
						// unchanged.
						if (!increOldStylePath) {
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = path + 1 + "";
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
							modifiedPath = cloudPath;
							logger.debug("...increOldStylePath..." + modifiedPath);
							increOldStylePath = true;
						} else if (!newPathCheck && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							// check for cloud_x
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = path + PCHelperConstant.getRetryOdbFolderValue() + "";
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,
									pbFolderName);
							newPathCheck = true;
							modifiedPath = cloudPath;
							logger.debug("...newPathCheck ..." + modifiedPath);
						} else if (!decrementPath) {
							// check for cloud_x-1
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = path - 1 + "";
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,
									pbFolderName);
							decrementPath = true;
							modifiedPath = cloudPath;
							logger.debug("...decre new path..." + modifiedPath);
						} else if (!incrementPath) {
							// check for cloud_x+1
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = path + 1 + "";
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), userNameInPath, cloudPath,
									pbFolderName);
							modifiedPath = cloudPath;
							logger.debug("...incre new path..." + modifiedPath);
							incrementPath = true;
						} else if (!oldStylePath) { // old
							// check is for cloud_0
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), "", chunkFilePath, pbFolderName);
							oldStylePath = true;
							logger.debug("...oldStylePath restore ...");
						} else if (!customOldStylePath && PCHelperConstant.getRetryOdbFolderValue() > 0) {
							// check for custom old chunk like cloud_1
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = path + PCHelperConstant.getRetryOdbFolderValue() + "";
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
							customOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...customOldStylePath retryodbValue ..." + modifiedPath);
						} else if (!decreOldStylePath) { // old decrement
							// check for cloud_x-1
							String cloudPath = chunkFilePath;
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = path - 1 + "";
							}
							downloadurl = PCHelperConstant.getLibraryDownloadUrl(
									authorizationTokenElementTemp.getSharePointUrl(), fileName,
									authorizationTokenElementTemp.getAccountId(), "", cloudPath, pbFolderName);
							decreOldStylePath = true;
							modifiedPath = cloudPath;
							logger.debug("...decreOldStylePath..." + modifiedPath);
						}
					}
				}
			} catch (Exception e) {
				// Exceptions, a failed int parse included, count as an attempt, pause and repeat
				// the current URL.
				retry = true;
				retryCount = retryCount + 1;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
			} finally {
				HttpClientUtils.closeQuietly(httpclient);
			}
		} while (retry && retryCount < 8);

		// After all attempts the result is null, not an empty string; the isEmpty check in
		// deleteFileFromODB covers both.
		return null;
	}

	@Override
	public String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response) throws ClientProtocolException, IOException {
		// foldersMap and response are filled in place and shared by every nested call of the walk.
		return checkOdbFolders(authorizationTokenElement, folderUrl, foldersMap, response, true);
	}

	/**
	 * refreshOn401: a 401 refreshes the token and asks once more for the same folder with it; a 401
	 * to that ends this level of the walk, as a token the refresh cannot mend would never pass.
	 */
	private String checkOdbFolders(PciAuthorizationTokenElement authorizationTokenElement, String folderUrl,
			Map<String, Long> foldersMap, StringBuilder response, boolean refreshOn401)
			throws ClientProtocolException, IOException {

		logger.debug(".folderUrl.." + folderUrl);

		PciAuthorizationTokenElement pciTokenElement = authorizationTokenElement;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();

		HttpGet httpGet = new HttpGet(folderUrl);
		// The header uses the token passed in; a refreshed token reaches only the nested call made
		// on a 401.
		httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");
		if (!StringUtils.isEmpty(PCHelperConstant.getODBDecorationValue())) {
			httpGet.addHeader("User-Agent", PCHelperConstant.getODBDecorationValue());
			logger.debug("..add retry THROTTLE_DECOR..............." + PCHelperConstant.getODBDecorationValue());
		}

		HttpResponse result = null;
		HttpClient httpclient = null;

		// The request is sent outside the try, so a connection failure reaches the caller as an
		// IOException instead of being logged here.
		if (StringUtils.isEmpty(proxyUserName) || StringUtils.isEmpty(password) || StringUtils.isEmpty(host)
				|| port <= 0) {
			logger.debug(" without proxy ...");
			httpclient = HttpClientUtil.getSSlConnection();
			result = httpclient.execute(httpGet);
		} else {
			logger.debug(" using proxy ...");
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(host, port),
					new UsernamePasswordCredentials(proxyUserName, password));
			httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
			HttpHost proxy = new HttpHost(host, port);
			RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
			httpGet.setConfig(config);
			result = httpclient.execute(httpGet);
		}
		try {
			int statusCode = result.getStatusLine().getStatusCode();
			logger.debug("..........." + statusCode);
			// On a 401 the refreshed element is passed to a nested call for the same URL that
			// cannot refresh again. That call writes into response and foldersMap, and this level
			// then does nothing further, since its own status is not 200.
			if (statusCode == 401 && refreshOn401) {
				pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
				checkOdbFolders(pciTokenElement, folderUrl, foldersMap, response, false);
			}
			if (statusCode == 200) {
				logger.debug("  path doesnot exists ......... " + statusCode);
				String json = EntityUtils.toString(result.getEntity());
				logger.debug(json);
				JSONObject jsonObject = new JSONObject(json);
				// Expected body: d.Folders.results, an array of folders, each with an ItemCount
				// and Files.__deferred.uri.
				String data = jsonObject.optString("d");
				if (data != null) {
					jsonObject = new JSONObject(data);
					String folders = jsonObject.optString("Folders");
					if (StringUtils.isNotEmpty(folders)) {
						String folderResults = new JSONObject(folders).get("results").toString();
						JSONArray jsonArray = new JSONArray(folderResults);
						for (Object jsonObj : jsonArray) {
							JSONObject folderJson = (JSONObject) jsonObj;
							JSONObject files = folderJson.getJSONObject("Files");
							JSONObject __deferred = files.getJSONObject("__deferred");
							// The Files URI serves as the map key, so a folder met twice is
							// counted and descended into only once.
							String folderName = __deferred.getString("uri");
							if (!foldersMap.containsKey(folderName)) {
								foldersMap.put(folderName, folderJson.getLong("ItemCount"));
								logger.debug(
										".....Path " + folderName.substring(folderName.lastIndexOf("("),
												folderName.lastIndexOf(")")) + " count "
												+ folderJson.getLong("ItemCount") + "\n");
								// Folders holding more than 5000 items are reported one per line:
								// account id, the text from the URI's last '(' up to but not
								// including its last ')', and the count. For example
								// "...('lib/a')/Files" gives "('lib/a'".
								if (folderJson.getLong("ItemCount") > 5000L) {
									String path = folderName.substring(folderName.lastIndexOf("("),
											folderName.lastIndexOf(")"));
									response.append(authorizationTokenElement.getAccountId() + " Path " + path
											+ " count " + folderJson.getLong("ItemCount") + "\n");
								}
								logger.debug(folderName);
								// Descends by rewriting the Files URI into a request for the
								// folder with its subfolders expanded; String.replace swaps every
								// "Files" in the URI. Only the depth of the tree limits the
								// recursion.
								checkOdbFolders(pciTokenElement,
										folderName.replace("Files", "?$select=StorageMetrics&$expand=Folders"),
										foldersMap, response, true);
							}
						}
					}

				}
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Retying Download File From One Drive :" + e.getMessage());
		} finally {
			httpGet.releaseConnection();
			HttpClientUtils.closeQuietly(httpclient);
		}
		// Returns everything appended so far, lines from parent and sibling calls included, since
		// response is shared.
		return response.toString();
	}
}
