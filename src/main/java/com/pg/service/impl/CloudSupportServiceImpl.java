/*
 * Sends encrypted backup and sync chunk files to several kinds of storage and later reads or
 * removes them: jclouds blob stores (S3, B2, Swift, Azure), a numbered-folder layout on a local
 * mount, an FTP server, OneDrive and Google Drive. Each public operation first picks credentials
 * from the cloud's list and the user's backup policy. It then reads license names from the cloud's
 * customisable details to decide whether the OneDrive and Google Drive paths also run. Local
 * storage picks its target folder by counting files in it, and reports the folder through
 * FileStatusElement.setCloudStoragePath so that later chunks of the same file can be sent back to
 * it. Downloads land in a temporary directory and come back as a BufferedInputStream.
 */
package com.pg.service.impl;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.SyncFileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.Office365DownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.jclouds.ContextBuilder;
import org.jclouds.apis.ApiMetadata;
import org.jclouds.azureblob.AzureBlobApiMetadata;
import org.jclouds.azureblob.AzureBlobClient;
import org.jclouds.azureblob.domain.AzureBlob;
import org.jclouds.b2.B2Api;
import org.jclouds.b2.B2ApiMetadata;
import org.jclouds.b2.domain.B2Object;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.domain.Location;
import org.jclouds.http.options.GetOptions;
import org.jclouds.io.Payload;
import org.jclouds.openstack.swift.v1.SwiftApi;
import org.jclouds.openstack.swift.v1.SwiftApiMetadata;
import org.jclouds.openstack.swift.v1.domain.SwiftObject;
import org.jclouds.openstack.swift.v1.features.ObjectApi;
import org.jclouds.s3.S3ApiMetadata;
import org.jclouds.s3.S3Client;
import org.jclouds.s3.domain.S3Object;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Implements CloudSupportService. The DAOs and Office 365 services arrive by autowiring or through
 * the setters, and must be in place before the public methods run, since most paths query utilDao
 * first. The folder-choosing helpers are synchronized, so one instance serialises folder selection
 * across threads.
 */
public class CloudSupportServiceImpl implements CloudSupportService {
	/**
	 * Provider id for B2. Together with AWS_S3 and S3 it marks the providers whose object keys get
	 * a user-name directory prefix and whose container comes from the credentials rather than the
	 * caller.
	 */
	public static final String BACK_BLAZE = "b2";
	/**
	 * Compared case-insensitively with CloudCredentials.getCloudName(), not with the provider. The
	 * endpoint URL of such a credential holds the base directory of the local layout.
	 */
	public static final String LOCAL_STORAGE = "localStorage";
	/**
	 * Passed as jclouds.mpu.parts.size, so multipart uploads use 1048576-byte (1 MiB) parts.
	 */
	private static final String MULTIPART_PART_SIZE = "1048576";
	private static final String UPLOADING_TO_CLOUD = " uploading to cloud .... ";
	/**
	 * Logged whenever an S3-like credential has no container name and its identity is used as the
	 * container instead.
	 */
	private static final String CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE = " CONTAINER NAME IS EMPTY............ Remove this logic ... Testing purpose";
	private static final String FAILED = " failed.";
	private static final String AWS_S3 = "aws-s3";
	private static final String S3 = "s3";
	/**
	 * Used lower-cased as the fallback container and as the container for sync deletes. In
	 * downloadFile, a container equal to it (ignoring case) makes local storage read from the sync
	 * tree.
	 */
	private static final String DEFAULT_CONTAINER = "Vaultline";
	private static final String IN_CONTAINER = " in container ...";
	private static final String EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER = "Exception While Download File From Local Server :";
	/**
	 * Not autowired, so it is set only through setSyncFileDao. It supplies mini clouds and the
	 * last sync file.
	 */
	private SyncFileDao syncFileDao;
	/**
	 * Used only for OneDrive downloads in downloadFile.
	 */
	@Autowired
	private Office365DownloadService office365DownloadService;
	@Autowired
	private UtilDao utilDao;
	/**
	 * Concrete upload service, used for OneDrive folder counts and folder checks.
	 */
	@Autowired
	private Office365UploadServiceImpl office365UploadService;
	private Logger logger = LoggerFactory.getLogger(CloudSupportServiceImpl.class);
	/**
	 * Size of the stream buffers and of each read in the copy loop of writeFile.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	/**
	 * @param syncFileDao the syncFileDao to set
	 */
	public void setSyncFileDao(SyncFileDao syncFileDao) {
		this.syncFileDao = syncFileDao;
	}

	/**
	 * @param office365DownloadService the office365DownloadService to set
	 */
	public void setOffice365DownloadService(Office365DownloadService office365DownloadService) {
		this.office365DownloadService = office365DownloadService;
	}

	/**
	 * @param utilDao the utilDao to set
	 */
	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	/**
	 * Builds a jclouds BlobStoreContext for one provider; the caller must close it. The identity
	 * and credential overrides are set only when non-empty, so a provider can be built without
	 * them. For example, providerId "b2" with identity "k" sets the property "b2.identity". The
	 * part size and thread count configure multipart uploads.
	 */
	@SuppressWarnings("deprecation")
	private BlobStoreContext getBlobStoreContext(String providerId, String identity, String passKey, String endpointUrl,
			String partSize, int numThreads) {
		Properties properties = new Properties();
		if (!StringUtils.isEmpty(identity)) {
			properties.setProperty(providerId + ".identity", identity);
		}
		if (!StringUtils.isEmpty(passKey)) {
			properties.setProperty(providerId + ".credential", passKey);
		}
		properties.setProperty("jclouds.mpu.parts.size", partSize);
		properties.setProperty("jclouds.mpu.parallel.degree", Integer.toString(numThreads));
		ContextBuilder credentials = ContextBuilder.newBuilder(providerId).overrides(properties);
		// Only swift and the generic s3 provider get an explicit endpoint; aws-s3, b2 and
		// azureblob use the provider's own endpoint.
		if ("swift".equalsIgnoreCase(providerId) || S3.equalsIgnoreCase(providerId)) {
			credentials.endpoint(endpointUrl);
		}
		return credentials.buildView(BlobStoreContext.class);
	}

	/**
	 * Puts one file into one blob store and reports true only when the container is ready and
	 * putBlob returns without an exception. Any exception gives false. The context is closed in
	 * finally on every path, including the early return when the container cannot be ensured.
	 */
	@Override
	public boolean uploadToCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName, File file, String directoryName, boolean isSync, Cloud cloud) {
		boolean uploadSuccess = false;
		String containerNameTemp = containerName;

		String fileName = file.getName();
		logger.debug("...........$$$$$$$$$$$$$$$$$$$$..........." + fileName);
		try {
			// Removes the text from the last '_' up to the last '.': "abc_7.enc" loses "_7" and
			// becomes "abc.enc". String.replace removes every occurrence of that text. If the last
			// '_' comes after the last '.', as in "a.b_c", substring throws, and the catch keeps
			// the name unchanged.
			if (fileName.contains("_") && fileName.contains(".")) {
				String unwantedChar = (fileName.substring(fileName.lastIndexOf("_"), fileName.lastIndexOf(".")));
				if (!StringUtils.isEmpty(unwantedChar)) {
					fileName = (fileName.replace(unwantedChar, ""));
				}
			}

		} catch (Exception nameError) {
			logger.trace("" + nameError);
			logger.error(fileName + " ....unwantedChar.... " + nameError.getMessage());
		}
		logger.debug("AFTER...&&&&&&&&&...........$$$$$$$$$$$$$$$$$$$$..........." + fileName);
		logger.error(" inside uploadtocloud...........AFTER");

		BlobStoreContext context = null;
		try {
			logger.debug(".....before..getBlobStoreContext......" + provider + "," + identity + "," + endpointUrl);
			// 1 MiB parts and two parallel part uploads.
			context = getBlobStoreContext(provider, identity, passKey, endpointUrl, MULTIPART_PART_SIZE, 2);
			logger.debug(".......getBlobStoreContext......" + provider + "," + identity + "," + endpointUrl);
			// The container is normalised here and in downloadFromCloud and the delete helpers
			// alike, so all three map a name to the same container.
			containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);

			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();
			Location location = null;

			// The assignable location is only looked up for swift.
			if (apiMetadata instanceof SwiftApiMetadata) {
				// The first assignable location; null if there is none, which lets the provider
				// use its default.
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}
			boolean blobExists = createContainerIfNotExists(containerNameTemp, blobStore, location);
			logger.debug(provider + " blob exists vals......... " + blobExists);
			// A missing container that could not be created ends the upload with false. The
			// finally block still closes the context.
			if (!blobExists) {
				return false;
			}

			// For S3-like providers, backup uploads go under "<directory>/<name>". Sync uploads go
			// to the container root, which matches the keys downloadFromCloud reads.
			if ((AWS_S3.equalsIgnoreCase(provider) || S3.equalsIgnoreCase(provider)
					|| BACK_BLAZE.equalsIgnoreCase(provider)) && !StringUtils.isEmpty(directoryName) && !isSync) {
				fileName = directoryName + "/" + fileName;
			}
			logger.debug(provider + " upload to dir ...." + directoryName + ". flag..." + isSync + "...filename..."
					+ fileName + "..blobexists .." + blobExists);
			Blob blob = blobStore.blobBuilder(fileName).payload(file).contentLength(file.length()).build();
			String putBlobStr = "";
			// Files above 5242880 bytes (5 MiB) use multipart PutOptions, which jclouds splits
			// into the 1 MiB parts configured in the context. Smaller files are sent in a single
			// put.
			if (file.length() > 5242880L) {
				putBlobStr = blobStore.putBlob(containerNameTemp, blob, PutOptions.Builder.multipart());
			} else {
				logger.debug("upload @@SUCCESSFUL....without multipart..." + fileName);
				putBlobStr = blobStore.putBlob(containerNameTemp, blob);
			}
			logger.debug(putBlobStr + "...upload @@SUCCESSFUL......." + fileName);
			uploadSuccess = true;
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(fileName + " ....upload failed .... " + e.getMessage());
			uploadSuccess = false;
		} finally {
			if (context != null) {
				context.close();
			}
		}
		return uploadSuccess;
	}

	/**
	 * Reports true when the container already exists or is there after the create attempt. Any
	 * exception from the store, such as a connection failure, is logged and reported as false. A
	 * null location asks the provider for its default region.
	 */
	private boolean createContainerIfNotExists(String containerNameTemp, BlobStore blobStore, Location location) {
		// blob exists flag will be true if container is present or
		// created successfully, else it will be false.
		boolean blobExists = false;
		try {
			boolean containerExists = blobStore.containerExists(containerNameTemp);
			if (containerExists) {
				blobExists = true;
			} else {
				boolean isContainerCreated = blobStore.createContainerInLocation(location, containerNameTemp);
				// false also when another upload created it meanwhile
				if (isContainerCreated || blobStore.containerExists(containerNameTemp)) {
					blobExists = true;
				}
			}
		} catch (Exception ee) {
			logger.debug(" unable to connect to ccloud ... " + ee);
			logger.error("Exception while conecting cloud " + ee.getMessage());
			blobExists = false;
		}
		return blobExists;
	}

	/*
	 * If local storage is enabled, every character other than letters, digits and
	 * commas is replaced with a dash; otherwise space, '.', '@' and '_' are
	 * replaced with -, -46, -64 and -95 respectively.
	 */
	private String checkPreConditionForCreateContainer(String containerName, Cloud cloud) {
		// containerName must not be null, since it is lower-cased before the emptiness check. An
		// empty name comes back empty. For names under three characters a fixed suffix is
		// appended, so "ab" grows past the minimum length.
		String containerNameTemp = containerName;
		containerNameTemp = containerNameTemp.toLowerCase();
		if (!StringUtils.isEmpty(containerNameTemp)) {
			if (containerNameTemp.length() < 3) {
				containerNameTemp += "-vaultline";
			}
			// The choice depends on whether any credential of the cloud is local storage, not on
			// the provider being called. Because the name is already lower case, only letters a-z
			// survive the character class.
			boolean isLocalStorageEnabled = isLocalStorageEnabled(cloud);
			if (isLocalStorageEnabled) {
				containerNameTemp = containerNameTemp.replaceAll("[^A-Za-z0-9,]", "-");
				containerNameTemp = containerNameTemp.replaceAll(" ", "-");
			} else {
				containerNameTemp = containerNameTemp.replace(" ", "-");
				containerNameTemp = containerNameTemp.replace(".", "-46");
				containerNameTemp = containerNameTemp.replace("@", "-64");
				containerNameTemp = containerNameTemp.replace("_", "-95");
			}
			return containerNameTemp;
		}
		return containerNameTemp;
	}

	/**
	 * Uploads one chunk to every configured target in a fixed order: each credential's blob store,
	 * then FTP, local storage, OneDrive and Google Drive. A later target replaces the status or
	 * the whole FileStatusElement of an earlier one. allCloudUploadSuccess holds only the latest
	 * outcome, and at the end a false value forces the upload status to false. Exceptions are
	 * caught and logged; the method always returns an element.
	 */
	@Override
	public FileStatusElement uploadToCloud(Cloud cloud, String containerName, File encryptedFile, String userName,
			boolean isSync, String lastStoragePathForSameFile, RateLimiter rateLimiter, BackupFile backupFile,
			String gateWayName) {
		String containerNameTemp = containerName;
		String userNameTemp = userName;
		boolean allCloudUploadSuccess = false;

		FileStatusElement fileStatusElement = new FileStatusElement();

		String cloudName = "";
		try {
			// Need to skip the check if it is sync.
			if (rateLimiter != null && !isSync) {
				logger.debug("Inside rateLimiter not nulll>>>>>");
				// One permit per KiB, so a 10240-byte file takes 10 permits, and at least one (Guava
				// refuses 0); acquire blocks until they are granted. Sync uploads are not throttled.
				rateLimiter.acquire(Math.max(1, (int) encryptedFile.length() / 1024));
			}
            // Callers may pass no container; the default container name in lower case is used
            // then.
            if (StringUtils.isEmpty(containerNameTemp)) {
            	containerNameTemp = DEFAULT_CONTAINER.toLowerCase();
            }
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();

			// The user is looked up with a fixed first argument of 1, while downloadFile and
			// deleteFromCloud pass cloud.getCloudId().
			User userByName = utilDao.getUserForName(1, userNameTemp);

			// The credentials of the user's backup policy are added after the cloud's own, so the
			// loop below also uploads to the policy's store.
			if (userByName != null && !StringUtils.isEmpty(userByName.getPolicyName())) {
				BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloud.getCloudId(), userByName.getPolicyName());
				if (backupPolicy != null) {
					CloudCredentials cloudCredentials = backupPolicy.getCloudCredentials();
					if (cloudCredentials != null) {
						cloudCredentialsList.add(cloudCredentials);
					}
				}
			}

			if (CollectionUtils.isEmpty(cloudCredentialsList)) {
				cloudCredentialsList = cloud.getCloudCredentials();
			}

			List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
			boolean isODBEnabled = isODBEnabled(licenseDetails);

			boolean isGDEnabled = isGDEnabled(licenseDetails);
			boolean isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);
			// With nowhere to write, the upload fails, and the user name is stored under "404_" +
			// userName for 30 * 60 * 1000 = 1,800,000 ms (30 minutes). An existing entry is left
			// alone, so the window runs from the first failure and is not extended.
			if (CollectionUtils.isEmpty(cloudCredentialsList) && !isODBEnabled && !isGDEnabled
					&& !PCHelperConstant.getPropertyFileValueLocalStorageEnabled()) {
				fileStatusElement.setUploadStatus(false);
				String userBlockedForWrite = "404_" + userName;
				Object blockedUser = MemoryStore.get(userBlockedForWrite);
				if (blockedUser == null) {
					MemoryStore.add(userBlockedForWrite, userName, 30 * 60 * 1000L);
				}
				return fileStatusElement;
			}
			boolean isLocalStorageEnabled = false;

			if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
				// Every non-null credential is tried in list order, and a failure moves on to the
				// next one. A local-storage credential is flagged here and is also passed to the
				// blob upload under its own provider.
				for (CloudCredentials cc : cloudCredentialsList) {
					if (cc == null) {
						continue;
					}
					logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());
					if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
						logger.debug(" local storage flag ..... ");
						isLocalStorageEnabled = true;
					}
					try {
						cloudName = cc.getCloudName();
						String directoryName = "";
						// S3-like credentials carry their own container, and the identity is the
						// fallback when it is empty. containerNameTemp is not reset between
						// iterations, so its value carries over to later credentials.
						if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider())
								|| BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
							directoryName = userNameTemp;
							containerNameTemp = cc.getContainerName();
							if (StringUtils.isEmpty(cc.getContainerName())) {
								containerNameTemp = cc.getIdentity();
								logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE
										+ containerNameTemp);
							}
						}
						boolean uploadToCloud = uploadToCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(),
								cc.getEndPointUrl(), containerNameTemp, encryptedFile, directoryName, isSync, cloud);
						// Status and success flag reflect only the latest credential, not all of
						// them.
						fileStatusElement.setUploadStatus(uploadToCloud);
						allCloudUploadSuccess = uploadToCloud;
						if (uploadToCloud) {
							logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " completed ..");
						} else {
							logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " failed ..");
							continue;
						}
					} catch (Exception e) {
						logger.trace("" + e);
						logger.error(" $$ upload to blob storage cloud  " + cloudName + FAILED + e.getMessage());
						fileStatusElement.setUploadStatus(false);
					}
				}
			}
			// When the FTP sync property is on, the FTP result replaces the status set by the blob
			// stores.
			if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {
				cloudName = "Ftp-Server";
				boolean ftpUploaded = uploadFileToFTPPath(encryptedFile);
				fileStatusElement.setUploadStatus(ftpUploaded);
				allCloudUploadSuccess = ftpUploaded;
			}
			// Local storage builds a new FileStatusElement that carries the chosen folder. An
			// earlier storage path on the element takes priority over the caller's one, so the
			// chunk goes to the same folder.
			if (isLocalStorageEnabled) {
				logger.debug(" local storage flag ..... ");
				cloudName = "Local";
				boolean uploadSuccess = false;

				String cloudStoragePath = getLocalStoragePath(cloudCredentialsList);
				if (!StringUtils.isEmpty(fileStatusElement.getCloudStoragePath())) {
					logger.debug(" local storage flag check..... ");
					lastStoragePathForSameFile = fileStatusElement.getCloudStoragePath();
				}
				// The caller's original containerName, not the credential-derived one, names the
				// per-user folder under backup.
				fileStatusElement = uploadFileToLocalStorage(encryptedFile, uploadSuccess, userNameTemp, isSync,
						lastStoragePathForSameFile, cloud.getCloudName(), cloudStoragePath, containerName);
				// Set to true whatever the copy did, so the local element's own upload status is
				// what the caller sees unless a later step fails.
				allCloudUploadSuccess = true;
			}
			// For sync, a file inside a mini cloud is uploaded as that mini cloud's owner. With
			// the user-level license the tokens belong to that user; otherwise the cloud-wide
			// tokens are used and the element is marked as a service account.
			if (isODBEnabled) {
				logger.error(
						userNameTemp + " ISODB ENABLED ........ " + isODBEnabled + "......" + userByName.getOdbLoginId());
				if (isSync) {
					userNameTemp = getUserNameForSync(backupFile, userNameTemp);
				}
				boolean isServiceAcct = false;
				PciAuthorizationTokens pciAuthorizationTokens;
				if (isODBUserLevelEnabled) {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(),
							userNameTemp);
				} else {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
					isServiceAcct = true;
				}
				if (pciAuthorizationTokens != null) {
					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					pciTokenElement.setUserName(userNameTemp);
					pciTokenElement.setServiceAcct(isServiceAcct);
					OneDriveUtil odbUtil = OneDriveUtil.getInstance();

					// The account id is the lower-cased OneDrive login id, or the e-mail address
					// when no login id is set.
					if (StringUtils.isEmpty(userByName.getOdbLoginId())) {
						pciTokenElement.setAccountId(userByName.getEmailId().toLowerCase());
					} else {
						pciTokenElement.setAccountId(userByName.getOdbLoginId().toLowerCase());
					}
					logger.debug(userByName.getOdbLoginId() + " ....uploading using odbutil for user login id....... "
							+ userByName.getEmailId());

					// Remote name for OneDrive: the ".<backupFileId>" part is removed and the name
					// is cut at the first '_'.
					String encryptedFileName = removeIdFromChunkName(backupFile.getId(), encryptedFile);

					fileStatusElement = odbUtil.uploadToODB(pciTokenElement, isSync, fileStatusElement, encryptedFile,
							lastStoragePathForSameFile, backupFile.getDeviceUUID(), userByName.getUserName(),
							gateWayName, encryptedFileName);
					allCloudUploadSuccess = true;
				} else {
					allCloudUploadSuccess = false;
					logger.error(" Onedrive account has expired or not configured for user ... " + userNameTemp);
				}
			}
			// Google Drive chooses tokens the opposite way from OneDrive: the service-account
			// license selects the cloud-wide tokens, and its absence selects the per-user tokens.
			if (isGDEnabled) {
				logger.error(userNameTemp + " Google drive ENABLED ........ " + isODBEnabled + "......"
						+ userByName.getOdbLoginId());
				if (isSync) {
					userNameTemp = getUserNameForSync(backupFile, userNameTemp);
				}
				boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
				PciAuthorizationTokens pciAuthorizationTokens;
				if (isGDServiceAcctEnabled) {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
				} else {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(),
							userNameTemp);
				}
				if (pciAuthorizationTokens != null) {
					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					pciTokenElement.setUserName(userNameTemp);
					GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();

					if (StringUtils.isEmpty(userByName.getOdbLoginId())) {
						// Unlike the OneDrive branch, the account id keeps its original case here.
						pciTokenElement.setAccountId(userByName.getEmailId());
					} else {
						pciTokenElement.setAccountId(userByName.getOdbLoginId());
					}
					pciTokenElement.setCloudName(cloud.getCloudName());
					logger.debug(userByName.getOdbLoginId()
							+ " ....uploading using googleDriveUtil for user login id....... "
							+ userByName.getEmailId());
					fileStatusElement = googleDriveUtil.uploadToGD(pciTokenElement, isSync, fileStatusElement,
							encryptedFile, lastStoragePathForSameFile);
					allCloudUploadSuccess = true;
				} else {
					allCloudUploadSuccess = false;
					logger.error(" Google drive account has expired or not configured for user ... " + userNameTemp);
				}
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" $$ upload to cloud  " + cloudName + FAILED + e.getMessage());
			allCloudUploadSuccess = false;
		}
		logger.debug(allCloudUploadSuccess + " upload variable ");
		// The returned element keeps the status of the last target that set one. Only a failed
		// final step, or an exception, forces it to false.
		if (!allCloudUploadSuccess) {
			fileStatusElement.setUploadStatus(false);
		}
		return fileStatusElement;
	}

	/**
	 * Example: id "42" and file "abc_7.42" give "abc_7", then cutting at the first '_' gives
	 * "abc". A name without the id or without '_' skips that step. Errors are logged and the name
	 * processed so far is returned.
	 */
	private String removeIdFromChunkName(String bkpFileId, File encryptedFile) {
		String encryptedFileName = encryptedFile.getName();
		try {
			logger.debug(encryptedFileName + ">>>>>>>>>>>>>>> BEFORE...." + encryptedFileName);
			if (encryptedFileName.contains("." + bkpFileId)) {
				encryptedFileName = encryptedFileName.replaceAll("." + bkpFileId, "");
			}
			logger.debug(encryptedFileName);

			if (encryptedFileName.contains("_")) {
				encryptedFileName = encryptedFileName.substring(0, encryptedFileName.indexOf("_"));
			}
		} catch (Exception e) {
			logger.error("error in Encoding the chunk name " + encryptedFileName + e.getMessage());
			logger.trace("" + e);
		}
		return encryptedFileName;
	}

	/**
	 * Mini clouds are read with a fixed argument of 1. If the second path segment of the backup
	 * file's path names one of them (ignoring case), its owner's user name is returned; otherwise
	 * the given name is kept. For "/Team/doc.txt" the segment is "Team".
	 */
	private String getUserNameForSync(BackupFile backupFile, String userNameTemp) {
		List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
		String mcNameForPath = getMCName(backupFile.getFilePath());
		boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
		if (isPathIsideMiniCloud) {
			return getMiniCloudOwner(miniCloudElementList, mcNameForPath);
		}
		return userNameTemp;
	}

	/**
	 * True when any license entry is named "ODB Enabled", ignoring case. Null entries are skipped,
	 * but the list itself must not be null.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "ODB Enabled".equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}

	/**
	 * True for the per-user OneDrive license, which switches token lookup from cloud-wide to per
	 * user.
	 */
	private boolean isODBUserLevelEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "ODB User Level Enabled".equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}

	/**
	 * True when a "Google Drive Enabled" entry exists, ignoring case.
	 */
	private boolean isGDEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "Google Drive Enabled".equalsIgnoreCase(license.getName())) {
				isGDEnabled = true;
				break;
			}
		}
		return isGDEnabled;
	}

	/**
	 * Selects cloud-wide tokens for Google Drive uploads, downloads and deletes.
	 */
	private boolean isGDServiceAcctEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDServiceAcctEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "GD Service Account Enabled".equalsIgnoreCase(license.getName())) {
				isGDServiceAcctEnabled = true;
				break;
			}
		}
		return isGDServiceAcctEnabled;
	}

	/* odb upload util */
	private PciAuthorizationTokenElement getTokenElement(PciAuthorizationTokens pciAuthorizationTokens) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if (pciAuthorizationTokens == null) {
			return tokenElement;
		}
		tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
		tokenElement.setAuthenticationToken(pciAuthorizationTokens.getAuthenticationToken());
		tokenElement.setClientId(pciAuthorizationTokens.getClientId());
		tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
		tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
		tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
		tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
		tokenElement.setCloudStorageType(pciAuthorizationTokens.getCloudStorageType().getName());
		tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
		tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
		tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());
		User user = utilDao.getUserInfo(1, "", pciAuthorizationTokens.getUserId().toString());
		if (user != null) {
			tokenElement.setUserName(user.getUserName());
		}
		return tokenElement;
	}

	/*
	 * local storage util
	 */
	private FileStatusElement uploadFileToLocalStorage(File encryptedFile, boolean uploadSuccess, String userName,
			boolean isSync, String lastStoragePathForSameFile, String cloudName, String localStoragePath, String userContainer) {
		String lastCloudStoragePath;
		FileStatusElement fileStatusElement = new FileStatusElement();
		if (!StringUtils.isEmpty(lastStoragePathForSameFile)) {
			logger.error(
					" lastStoragePathForSameFile exists >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + lastStoragePathForSameFile);
			lastCloudStoragePath = lastStoragePathForSameFile;
		} else {
			lastCloudStoragePath = checkDriveStoragePath(cloudName, userName, isSync);
		}
		// "12/3" becomes [12, 3]; a non-numeric segment makes parseInt throw.
		ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);
		String containerName = "backup";
		Properties properties = new Properties();

		String intermediateUploadFolder = PCHelperConstant.getPropertyFileValueSyncUploadPath();
		logger.debug(isSync + " local upload path for file@@@ .... " + intermediateUploadFolder
				+ " ... storage path ...." + lastCloudStoragePath);
		File intermediateFolder = new File(intermediateUploadFolder);
		if (!intermediateFolder.exists() && !intermediateFolder.mkdirs()) {
			throw new ParacloudBackupException("Folder Cannot be created", HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}
		String bkpPath = null;
		// Sync Path
		if (isSync) {
			containerName = "sync";
			logger.debug(" ### inside sync path .......... " + containerName);
			try {
				containerName = getSyncStoragePath(userName, fileStatusElement, lastCloudStoragePath, folderNameList,
						containerName, properties, localStoragePath);
				bkpPath = localStoragePath + "/sync/" + containerName;
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Uploading File to Local Storage :" + e.getMessage());
			}
		}
		// Backup Path
		else {
			logger.debug(" ### inside backup path .......... " + containerName);

			try {
				// Backup files go to <base>/backup/<userContainer>/<leaf folder>.
				bkpPath = localStoragePath + "/backup";
				boolean isCountCheckReq = true;
				// When continuing a file, the existing folder is reused without counting, so all
				// chunks of one file stay together even past the per-folder limit.
				if (!StringUtils.isEmpty(lastStoragePathForSameFile)) {
					isCountCheckReq = false;
				}
				bkpPath = bkpPath + "/" + userContainer + "/" + getBkpCurrentStoragePath(userContainer, fileStatusElement,
						lastCloudStoragePath, folderNameList, properties, bkpPath, isCountCheckReq);
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Uploading File Local Storage :" + e.getMessage());
			}
		}
		try {
			String bkpCompletePath = bkpPath + "/" + encryptedFile.getName();

			logger.debug("....................***************..............." + bkpCompletePath);
			// FileUtils.copyFile creates the missing parent directories and overwrites an existing
			// target. Only an IOException is reported as a failed upload.
			FileUtils.copyFile(encryptedFile.getAbsoluteFile(), new File(bkpCompletePath));
			fileStatusElement.setUploadStatus(true);
		} catch (IOException e) {
			logger.debug("..........Inside exception.........");
			logger.trace("" + e);
			logger.error("Exception While Uploading File Local Storage :" + e.getMessage());
			fileStatusElement.setUploadStatus(false);
		}
		return fileStatusElement;
	}

	/**
	 * Ensures <base>/sync/<last path> exists (an empty new folder counts 0), counts its entries
	 * and lets checkDriveStoragePathAndCount pick that folder or the next. The chosen folder is
	 * created, and its leaf name is returned and recorded on the element. Synchronized, so
	 * counting and choosing are not interleaved with another call on this instance.
	 */
	private synchronized String getSyncStoragePath(String userName, FileStatusElement fileStatusElement,
			String lastCloudStoragePath, ArrayList<Integer> folderNameList, String containerName, Properties properties,
			String localStoragePath) throws IOException {
		String containerNameTemp = containerName;
		String syncPath = localStoragePath + "/" + containerNameTemp;

		File file = new File(syncPath + "/" + lastCloudStoragePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		Stream<Path> list = Files.list(Paths.get(syncPath + "/" + lastCloudStoragePath));
		long count = list.count();
		// The listing stream holds an open directory handle until it is closed.
		list.close();
		String cloudStoragePath = checkDriveStoragePathAndCount(folderNameList, (int) count);
		String syncNewPath = syncPath + "/" + cloudStoragePath;
		File newfile = new File(syncNewPath);
		if (!newfile.exists()) {
			newfile.mkdirs();
		}

		containerNameTemp = newfile.getName();
		properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
		fileStatusElement.setCloudStoragePath(containerNameTemp);
		logger.debug(cloudStoragePath + " .................sync................... " + count
				+ "  .... containername .... " + containerNameTemp);
		return containerNameTemp;
	}

	/**
	 * Same folder choice as getSyncStoragePath, under <bkpPath>/<userName>. When isCountCheckReq
	 * is false, the last path is only created if missing and its leaf name returned, with no count
	 * taken.
	 */
	private synchronized String getBkpCurrentStoragePath(String userName, FileStatusElement fileStatusElement,
			String lastCloudStoragePath, ArrayList<Integer> folderNameList, Properties properties, String bkpPath,
			boolean isCountCheckReq) throws IOException {
		String bkpCompletePath = bkpPath + "/" + userName + "/" + lastCloudStoragePath;
		File file = new File(bkpCompletePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		if (!isCountCheckReq) {
			String containerName = file.getName();
			properties.setProperty("jclouds.filesystem.basedir", file.getParent());
			fileStatusElement.setCloudStoragePath(containerName);
			logger.debug("....file ppath without check ... " + containerName);
			return containerName;
		}

		Stream<Path> list = Files.list(Paths.get(bkpCompletePath));
		long count = list.count();
		list.close();
		String cloudStoragePath = checkDriveStoragePathAndCount(folderNameList, (int) count);
		String bkpNewPath = bkpPath + "/" + userName + "/" + cloudStoragePath;
		File newfile = new File(bkpNewPath);
		if (!newfile.exists()) {
			newfile.mkdirs();
		}
		String containerName = newfile.getName();
		properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
		fileStatusElement.setCloudStoragePath(containerName);
		logger.debug(cloudStoragePath + " ............backup..........getBkpCurrentStoragePath.............. " + count
				+ "  .... containername .... " + containerName);
		return containerName;
	}

	/*
	 * Ftp util
	 */
	private boolean uploadFileToFTPPath(File file) {
		boolean success = true;
		FTPClient ftpClient = new FTPClient();
		try {
			ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty(), PCHelperConstant.getSyncFtpPortProperty());

			boolean login = ftpClient.login(PCHelperConstant.getSyncFtpUserProperty(),
					PCHelperConstant.getSyncFtpPwdProperty());
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			if (login) {
				logger.debug("Connection established...");
				boolean uploaded;
				try (FileInputStream inputStream = new FileInputStream(file)) {
					uploaded = ftpClient.storeFile(PCHelperConstant.getPropertyFileValueSyncUploadPath()
							+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + file.getName(), inputStream);
				}
				logger.debug(file.getPath() + " .....File path and file name....   " + file.getName());
				if (uploaded) {
					logger.debug("File uploaded successfully !");
				} else {
					success = false;
					logger.debug("Error in uploading file !!!!! " + ftpClient.getReplyCode());
				}
				boolean logout = ftpClient.logout();
				if (logout) {
					logger.debug("Connection close...");
				}
			} else {
				success = false;
				logger.debug("Connection fail...");
			}
		} catch (Exception e) {
			success = false;
			logger.trace("" + e);
			logger.error("Exception While Uploading File to FTP Path :" + e.getMessage());
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Exception While Uploading File to FTP Path :" + e.getMessage());
			}
		}

		return success;
	}

	/**
	 * Fetches the named file from FTP into <default sync path for
	 * cloud><deviceUUID>/tempdownloadsync. mkdir creates only the last level, so the device
	 * directory must already exist. An IOException is logged only; any other exception becomes
	 * ParacloudBackupException with 507. The output stream and connection are closed in finally.
	 */
	private void downloadFileFromLocalServer(String fileName, String cloudName, String deviceUUID) {
		String path = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + deviceUUID
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		File tempdownloadDir = new File(path + "tempdownloadsync");
		FTPClient ftpClient = new FTPClient();
		if (!tempdownloadDir.exists()) {
			tempdownloadDir.mkdir();
		}
		String downloadFileName = tempdownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
		FileOutputStream outputStream = null;
		try {
			ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty(), PCHelperConstant.getSyncFtpPortProperty());
			boolean login = ftpClient.login(PCHelperConstant.getSyncFtpUserProperty(),
					PCHelperConstant.getSyncFtpPwdProperty());
			if (login) {
				logger.debug("Connection established...");
				outputStream = new FileOutputStream(downloadFileName);
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.enterLocalPassiveMode();
				ftpClient.setAutodetectUTF8(true);
				boolean downloaded = ftpClient.retrieveFile(PCHelperConstant.getPropertyFileValueSyncUploadPath()
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName, outputStream);

				if (downloaded) {
					logger.debug("File downloaded successfully !");
				} else {
					logger.debug("Error in downloaded file !");
				}
				boolean logout = ftpClient.logout();
				if (logout) {
					logger.debug("Connection close...");
				}
			} else {
				logger.debug("Connection fail...");
			}
		} catch (IOException e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER + e.getMessage());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER + e.getMessage());
			throw new ParacloudBackupException("Azure download error", 507);
		} finally {
			IOUtils.closeQuietly(outputStream);
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				logger.error("Exception while closing the Ftp connection..." + e.getMessage());
				logger.error("Exception while closing the Ftp connection..." + e);
			}
		}
	}

	/**
	 * Returns null, after logging, when the file cannot be opened.
	 */
	private InputStream convertFileToInputStream(String downloadFileName) {
		InputStream is = null;
		logger.debug("inside converting to file stream!!!!!!!!!!!!!!!!!1");
		try {
			is = new FileInputStream(downloadFileName);
		} catch (FileNotFoundException e) {
			logger.trace("" + e);
			logger.error("File does not exist in path ..... " + downloadFileName + e.getMessage());
		}
		return is;
	}

	/**
	 * Opens a chunk for reading. The backup policy's credential is used first, and otherwise the
	 * cloud's first one. Local storage is read in place, while blob stores are downloaded to a
	 * temporary directory and then opened. OneDrive and Google Drive, when licensed, replace the
	 * stream. A failed blob download returns null at once. Missing content is marked by setting
	 * 507 (SC_INSUFFICIENT_STORAGE) on fileStatusElement.
	 */
	@Override
	public BufferedInputStream downloadFile(Cloud cloud, String restorePathDir, String fileNameToDownload,
			String userName, String deviceUUID, String containerName, ChunkFile chunkFile, boolean isSyncFlag,
			BackupFile backupFile, FileStatusElement fileStatusElement, String folderName, ChunkDetail chunkDetail) {
		String containerNameTemp = containerName;
		String userNameTemp = userName;

		BufferedInputStream bufferedInputStream = null;
		String cloudName = cloud.getCloudName();
        boolean isSync = isSyncFlag;
		// For sync the restore directory itself is used; for backup, its "tempdownloadbackup"
		// subdirectory.
		File tempdownloadDir = downloadPathDir(deviceUUID, cloudName, isSync, restorePathDir);

		if (!tempdownloadDir.exists()) {
			tempdownloadDir.mkdirs();
		}
		String downloadFileName = tempdownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ fileNameToDownload;
		logger.debug(" Before download .... " + downloadFileName);
		CloudCredentials cc = null;
		User user = utilDao.getUserForName(cloud.getCloudId(), userNameTemp);
		if (user != null && !StringUtils.isEmpty(user.getPolicyName())) {
			BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());
			if (backupPolicy != null) {
				cc = backupPolicy.getCloudCredentials();
			}
		}

		if (cc == null) {
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
			if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
				cc = cloudCredentialsList.get(0);
			}
		}

		if (cc != null) {
			if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
				String localStoragePath = cc.getEndPointUrl();
				String completeDownloadpath = localStoragePath + "/sync";
				// The container, not the caller's flag, decides sync versus backup here, and the
				// new value also drives the OneDrive and Google Drive branches below.
				if (containerNameTemp.equalsIgnoreCase(DEFAULT_CONTAINER)) {
					isSync = true;
				} else {
					isSync = false;
				}
				logger.debug("Is Sync value inside local storage>>" + isSync + "cloudStorage path>>"
						+ chunkFile.getCloudStoragePath());
				if (!isSync) {
					completeDownloadpath = localStoragePath + "/backup" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
							+ containerNameTemp;
				}

				if (!StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
					completeDownloadpath = completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
							+ chunkFile.getCloudStoragePath();
				}
				logger.debug(" download from local storage ....... " + completeDownloadpath);

				downloadFileName = completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ fileNameToDownload;
				logger.debug(" @##@#@#@#@#download from local storage in path ....... " + downloadFileName);
				try {
					File file = new File(downloadFileName);
					// A missing file sets 507, and the FileInputStream constructor then throws.
					// That is caught, so the stream stays null and the licensed drive branches
					// below may still supply one.
					if (!file.exists()) {
						fileStatusElement.setUploadStatuscode(HttpStatus.SC_INSUFFICIENT_STORAGE);
					}
					bufferedInputStream = new BufferedInputStream(new FileInputStream(file), BUFFER_CHUNK_SIZE);

				} catch (Exception e) {
					logger.trace("" + e);
					logger.error(" FILE DOES NOT EXISTS IN LOCAL STORAGE ...." + fileNameToDownload + e.getMessage());
				}

				if (bufferedInputStream != null) {
					return bufferedInputStream;
				}
			} else {
				if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider())
						|| BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
					containerNameTemp = cc.getContainerName();
					if (StringUtils.isEmpty(cc.getContainerName())) {
						containerNameTemp = cc.getIdentity();
						logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE + containerNameTemp);
					}
				}
		        if (StringUtils.isEmpty(containerNameTemp)) {
		        	containerNameTemp = DEFAULT_CONTAINER.toLowerCase();
		        }
				// The container is lower-cased, as checkPreConditionForCreateContainer does on upload;
				// the folder keeps the user name's case, as the upload key does.
				boolean isFileDownloaded = downloadFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(),
						cc.getEndPointUrl(), containerNameTemp.toLowerCase(), userNameTemp.toLowerCase(),
						tempdownloadDir.getPath(), fileNameToDownload, cloudName, deviceUUID, isSync, fileStatusElement,
						folderName, cloud);
				// Returns before the drive branches, so OneDrive and Google Drive are not tried
				// after a failed blob download.
				if (!isFileDownloaded) {
					fileStatusElement.setUploadStatuscode(HttpStatus.SC_INSUFFICIENT_STORAGE);
					return null;
				}
				// Opens the downloaded file, then removes it and the temporary directory.
				bufferedInputStream = getStream(bufferedInputStream, tempdownloadDir, downloadFileName);
			}
		}
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isODBEnabled = isODBEnabled(licenseDetails);
		boolean isGDEnabled = isGDEnabled(licenseDetails);
		boolean isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);
		logger.error(userNameTemp + " ISODB ENABLED .for Download....... " + isODBEnabled);
		if (isODBEnabled) {
			if (isSync) {
				List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
				String mcNameForPath = getMCName(backupFile.getFilePath());
				boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
				if (isPathIsideMiniCloud) {
					userNameTemp = getMiniCloudOwner(miniCloudElementList, mcNameForPath);
				}
			}
			PciAuthorizationTokens pciAuthorizationTokens;
			if (isODBUserLevelEnabled) {
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
			} else {
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
			}
			if (pciAuthorizationTokens != null) {

				PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
				pciTokenElement.setUserName(userNameTemp);

				// OneDrive names are either the stored encoded name or the MD5/Base64 form of the
				// plain name, with '/' mapped to '_' because Base64 can contain '/'.
				if (chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
					fileNameToDownload = chunkDetail.getEncodedName().replaceAll("/", "_");
				} else {
					fileNameToDownload = convertStringTOBase64(fileNameToDownload).replaceAll("/", "_");
				}
				// The default fSPath is derived from the name set just above, not from the plain
				// chunk name.
				if (chunkFile.getfSPath() == null) {
					chunkFile.setfSPath(convertStringTOBase64(fileNameToDownload).replaceAll("/", "_"));
				}

				// A chunk without a storage path is read from folder "1", the first folder of the
				// layout.
				if (chunkFile.getCloudStoragePath() == null) {
					chunkFile.setCloudStoragePath("1");
				}
				logger.error(chunkFile.getfSPath() + " Try to download  from ODB..." + chunkFile.getCloudStoragePath());

				if (user != null) {
					if (StringUtils.isEmpty(user.getOdbLoginId()))
						pciTokenElement.setAccountId(user.getEmailId());
					else
						pciTokenElement.setAccountId(user.getOdbLoginId());
				}
				if (!isODBUserLevelEnabled) {
					pciTokenElement.setServiceAcct(true);
				}
				bufferedInputStream = office365DownloadService.downloadFileFromOneDrive(pciTokenElement,
						fileNameToDownload, chunkFile, deviceUUID);
				if (bufferedInputStream == null) {
					fileStatusElement.setUploadStatuscode(HttpStatus.SC_INSUFFICIENT_STORAGE);
				}
				logger.error(" After down load from ODB..." + bufferedInputStream);
			}
		}
		// If both drives are licensed, the Google Drive stream replaces the OneDrive one, and the
		// name passed on may already be the OneDrive-encoded form.
		if (isGDEnabled) {
			if (isSync) {
				userNameTemp = getUserNameForSync(backupFile, userNameTemp);
			}
			boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
			PciAuthorizationTokens pciAuthorizationTokens;
			if (isGDServiceAcctEnabled) {
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
			} else {
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
			}
			if (pciAuthorizationTokens != null) {

				PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
				pciTokenElement.setUserName(userNameTemp);
				if (chunkFile.getfSPath() == null) {
					chunkFile.setfSPath(convertStringTOBase64(chunkFile.getFileName()).replaceAll("/", "_"));
				}

				if (chunkFile.getCloudStoragePath() == null) {
					chunkFile.setCloudStoragePath("1");
				}
				logger.error(chunkFile.getfSPath() + " Try to download  from GD..." + chunkFile.getCloudStoragePath());

				if (user != null) {
					if (StringUtils.isEmpty(user.getOdbLoginId()))
						pciTokenElement.setAccountId(user.getEmailId());
					else
						pciTokenElement.setAccountId(user.getOdbLoginId());
					if (StringUtils.isEmpty(userNameTemp)) {
						pciTokenElement.setUserName(user.getUserName());
					} else {
						pciTokenElement.setUserName(userNameTemp);
					}
				}
				GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
				bufferedInputStream = googleDriveUtil.downloadFileFromGD(pciTokenElement, fileNameToDownload,
						isGDServiceAcctEnabled);
				if (bufferedInputStream == null) {
					fileStatusElement.setUploadStatuscode(HttpStatus.SC_INSUFFICIENT_STORAGE);
				}
				logger.error(" After down load from GD..." + bufferedInputStream);
			}
		}
		return bufferedInputStream;
	}
	
	/**
	 * MD5 gives 16 bytes, which Base64 turns into 24 characters ending in "=="; dropping the last
	 * 2 leaves a 22-character name. A null input gives null. The result can contain '/' and '+',
	 * which is why callers map '/' to '_'.
	 */
	private String convertStringTOBase64(String name) {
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

	/**
	 * Creates the directory, with its parents, if it is missing. Sync returns the restore path
	 * itself; backup returns <restorePath>/tempdownloadbackup.
	 */
	private File downloadPathDir(String deviceUUID, String cloudName, boolean isSync, String restorePath) {
		File tempdownloadDir;
		if (isSync) {
			String path = restorePath+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			tempdownloadDir = new File(restorePath);
			logger.debug(tempdownloadDir.getPath()+" path inside sync ........... " + path);
			if (!tempdownloadDir.exists()) {
				tempdownloadDir.mkdirs();
			}
		} else {
			String path = restorePath+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			tempdownloadDir = new File(path + "tempdownloadbackup");
			if (!tempdownloadDir.exists()) {
				tempdownloadDir.mkdirs();
			}
		}
		return tempdownloadDir;
	}

	/**
	 * Returns the passed stream unchanged when the file cannot be opened. The file is deleted
	 * whether or not it was opened. The directory delete only succeeds when the directory is
	 * empty.
	 */
	private BufferedInputStream getStream(BufferedInputStream bufferedInputStream, File tempdownloadDir,
			String downloadFileName) {
		InputStream inputStream;
		BufferedInputStream bufferedInputStreamTemp = bufferedInputStream;
		inputStream = convertFileToInputStream(downloadFileName);
		if (inputStream != null) {
			logger.debug("inside change input stream..................");
			bufferedInputStreamTemp = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
		}
		File file = new File(downloadFileName);
		if (file.exists()) {
			file.delete();
		}
		tempdownloadDir.delete();
		return bufferedInputStreamTemp;
	}

	/**
	 * Downloads one object to <filePath>/<fileName>, choosing the client by API type. The
	 * container is normalised as on upload, and the default is used when it is empty. Any
	 * exception, including a missing object whose result is null, is logged and gives false. The
	 * context is built before the try, so a builder failure reaches the caller.
	 */
	private boolean downloadFromCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName, String userName, String filePath, String fileName, String cloudName,
			String deviceUUID, boolean isSync, FileStatusElement fileStatusElement, String folderName, Cloud cloud) {
		String containerNameTemp = containerName;
		boolean isFileDownloaded = false;
		ContextBuilder credentials = ContextBuilder.newBuilder(provider).credentials(identity, passKey);
		if ("swift".equalsIgnoreCase(provider) || S3.equalsIgnoreCase(provider)) {
			credentials.endpoint(endpointUrl);
		}
		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);


		BlobStoreContext context = credentials.buildView(BlobStoreContext.class);
		try {
	        if (StringUtils.isEmpty(containerNameTemp)) {
	        	containerNameTemp = DEFAULT_CONTAINER.toLowerCase();
	        }
	        containerNameTemp = containerNameTemp.replaceAll(" ", "-");
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			// S3 reads "<folderName>/<fileName>" except for sync, which reads from the container
			// root. B2 below does the same, matching the keys written by uploadToCloud.
			if (apiMetadata instanceof S3ApiMetadata) {
				/* Download File */
				logger.debug(folderName + " downloading  from S3 .... " + fileName + IN_CONTAINER
						+ containerNameTemp);
				S3Client api = context.unwrapApi(S3Client.class);

				// S3 keys are <folderName>/<fileName>, except sync, which reads from the container
				// root. B2 below does the same.
				String as3fileName = folderName+"/"+fileName;
				if (isSync) {
					as3fileName = fileName;
				}
				S3Object result = api.getObject(containerNameTemp, as3fileName, new GetOptions());
				Payload payload = result.getPayload();
				isFileDownloaded = writeFile(filePath, fileName, payload);
			} else if (apiMetadata instanceof SwiftApiMetadata) {
				/* Download File */
				logger.debug(" downloading  from IBM Softlayer .... " + fileName + IN_CONTAINER
						+ containerNameTemp);
				SwiftApi swiftApi = context.unwrapApi(SwiftApi.class);
				// The Swift region is fixed to "RegionOne".
				ObjectApi objectApi = swiftApi.getObjectApi("RegionOne", containerNameTemp);
				SwiftObject result = objectApi.get(fileName, new GetOptions());
				Payload payload = result.getPayload();
				isFileDownloaded = writeFile(filePath, fileName, payload);
			} else if (apiMetadata instanceof AzureBlobApiMetadata) {
				/* Download File */
				logger.debug(" downloading  from Azure blob .... " + fileName + IN_CONTAINER
						+ containerNameTemp);
				AzureBlobClient api = context.unwrapApi(AzureBlobClient.class);
				
				AzureBlob result = api.getBlob(containerNameTemp, fileName, new GetOptions());
				// Azure returns null for a missing blob, which is reported as 507.
				if (result == null) {
					logger.debug("Blob doesnt exist in the azure....");
					fileStatusElement.setUploadStatuscode(HttpStatus.SC_INSUFFICIENT_STORAGE);
					isFileDownloaded=false;
				}else {
					Payload payload = result.getPayload();
					isFileDownloaded = writeFile(filePath, fileName, payload);
				}
				
			} else if (apiMetadata instanceof B2ApiMetadata) {
				/* Download File */
				logger.debug(folderName + " downloading  from b2 .... " + fileName + IN_CONTAINER
						+ containerNameTemp);
				B2Api b2Api = context.unwrapApi(B2Api.class);
				String b2fileName = folderName+"/"+fileName;
				if (isSync) {
					b2fileName = fileName;
				}
				B2Object downloadFileByName = b2Api.getObjectApi().downloadFileByName(containerNameTemp, b2fileName, new GetOptions());
				Payload payload = downloadFileByName.payload();	
				isFileDownloaded = writeFile(filePath, fileName, payload);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" File not downloaded ..... " + e.getMessage());
		} finally {
			context.close();
		}

		// With FTP sync on, the file is also fetched from FTP and the result becomes true whatever
		// the blob store returned.
		if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {
			downloadFileFromLocalServer(fileName, cloudName, deviceUUID);
			isFileDownloaded = true;
		}
		return isFileDownloaded;
	}

	/**
	 * Streams the payload to <filePath>/<fileName> in 1024-byte reads, overwriting any existing
	 * file. Errors are logged, not rethrown, and give false.
	 */
	private boolean writeFile(String filePath, String fileName, Payload payload) {
		try (InputStream inputStream = payload.openStream();
				FileOutputStream outputStream = new FileOutputStream(new File(filePath + "/" + fileName));) {
			byte[] bytes = new byte[BUFFER_CHUNK_SIZE];
			int read = -1;
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			// Closing before the length is read makes the logged size include all written bytes;
			// the try-with-resources close that follows is then a no-op.
			outputStream.close();
			logger.debug("Done!............. " + filePath + "..File length>>>"
					+ new File(filePath + "/" + fileName).length());
			return true;
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(filePath + " Error  trying to download .... " + e.getMessage());
			return false;
		}
	}

	/*
	 * local storage util
	 */
	private synchronized String checkDriveStoragePath(String cloudName, String userName, boolean isSync) {
		com.zallavia.pcbd.domain.BackupFile latestFile;
		if (isSync)
			latestFile = syncFileDao.getLastSyncFile(1, cloudName, userName);
		else
			latestFile = utilDao.getLastBackupFile(1, cloudName, userName);

		logger.debug(isSync + "**************************8 latest files ...... " + latestFile);
		String cloudStoragePath = "1";
		if (latestFile != null) {
			logger.debug("latestfile storagepath>>>>>>>>>>>>  " + latestFile.getId().toString());
			cloudStoragePath = getLastStoragePath(latestFile);
		}
		logger.debug(userName + "Inside check storagepath>>>>>>>>>>>>" + cloudStoragePath);
		return cloudStoragePath;

	}

	/**
	 * if cloudStoragePaht is 1, then the pathArr size is 1. if cloudStoragePath is
	 * 1/1, then the pathArrSize is 2. if cloudStoragePath is 1/1/1, then the
	 * pathArrSize is 3.
	 */
	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
		ArrayList<Integer> pathListNumbers = new ArrayList<>();
		if (!StringUtils.isEmpty(cloudStoragePath)) {
			String[] pathList = cloudStoragePath.split("/");

			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}
		}
		return pathListNumbers;
	}

	/**
	 * Keeps the current folder while it holds fewer than 4000 entries, and otherwise moves to the
	 * next number. A single level [5] with count 4000 gives "6"; [900] with count 4000 gives
	 * "1/1". Two levels [2, 900] with count 4000 give "3/1". Only the last two levels are used, so
	 * [1, 2, 3] with count 10 gives "2/3". A value above 900 gives an empty path. The list is
	 * updated to match.
	 */
	private synchronized String checkDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {
		int countTemp = count;
		String cloudStoragePath = "";
		int folderDepthSize = folderNameList.size();
		int maxFileCount = 4000;
		/*
		 * A folder holds fewer than maxFileCount files before moving to the next
		 * folder; folder numbers roll over after 900.
		 */
		if (folderDepthSize == 1) {
			int folderValue = folderNameList.get(0);
			if (folderValue <= 900) {
				if (countTemp < maxFileCount) {
					cloudStoragePath = String.valueOf(folderValue);
				} else if (folderValue < 900) {
					countTemp = 0;
					folderNameList.set(0, folderValue + 1);
					cloudStoragePath = String.valueOf(folderValue + 1);
				} else if (folderValue >= 900) {
					folderNameList.clear();
					countTemp = 0;
					folderNameList.add(0, 1);
					folderNameList.add(1, 1);
					cloudStoragePath = "1/1";
				}
			}
			countTemp++;
		} else {

			int lastFolder = folderNameList.get(folderDepthSize - 1);
			int previousFolder = folderNameList.get(folderDepthSize - 2);
			if (lastFolder <= 900) {
				if (countTemp < maxFileCount) {
					cloudStoragePath = previousFolder + "/" + lastFolder;
				} else if (lastFolder < 900) {
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, lastFolder + 1);
					lastFolder++;
					cloudStoragePath = previousFolder + "/" + lastFolder;
				} else if (lastFolder >= 900) {
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, 1);
					folderNameList.set(folderDepthSize - 2, previousFolder + 1);
					previousFolder++;
					cloudStoragePath = previousFolder + "/1";
				}
			}
			countTemp++;
		}
		logger.debug(maxFileCount + " max size " + cloudStoragePath + " endo of method ........" + countTemp);
		return cloudStoragePath;
	}

	/*
	 * local storage util
	 */
	private String getLastStoragePath(com.zallavia.pcbd.domain.BackupFile fileInfo) {
		String lastStoragePathForSameFile = "1";
		List<com.zallavia.pcbd.domain.ChunkFile> files = fileInfo.getChunkFiles();
		if (!CollectionUtils.isEmpty(files)) {
			Collections.sort(files, new Comparator<com.zallavia.pcbd.domain.ChunkFile>() {
				@Override
				public int compare(com.zallavia.pcbd.domain.ChunkFile c1, com.zallavia.pcbd.domain.ChunkFile c2) {
					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();

					if (t2 > t1) {
						return 1;
					} else if (t1 > t2) {
						return -1;
					}
					return 0;
				}
			});

			com.zallavia.pcbd.domain.ChunkFile chunkFile = files.get(0);

			if (!StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
				lastStoragePathForSameFile = chunkFile.getCloudStoragePath();
			}
		}
		return lastStoragePathForSameFile;
	}

	/**
	 * Empty names never match; otherwise the name is compared with each mini cloud's name,
	 * ignoring case.
	 */
	private boolean isPathInsideMC(List<MiniCloud> cloudElementList, String mcNameFromPath) {
		if (StringUtils.isEmpty(mcNameFromPath)) {
			return false;
		}

		boolean isPathInsideMC = false;
		for (MiniCloud miniCloudElement : cloudElementList) {
			if (mcNameFromPath.equalsIgnoreCase(miniCloudElement.getMiniCloudName())) {
				isPathInsideMC = true;
				break;
			}
		}
		return isPathInsideMC;
	}

	/**
	 * Returns the second '/'-separated segment: "a/b" gives "b" and "/Team/x" gives "Team". A path
	 * without '/' gives "", and so does "a/", because split drops trailing empty segments.
	 */
	private static String getMCName(String path) {
		String[] list = path.split("/");
		if (list != null && list.length == 1) {
			return "";
		}
		return list[1];
	}

	/**
	 * Null when no mini cloud has that name, ignoring case.
	 */
	private String getMiniCloudOwner(List<MiniCloud> miniCloudList, String miniCloudName) {
		for (MiniCloud miniCloud : miniCloudList) {
			if (miniCloud.getMiniCloudName().equalsIgnoreCase(miniCloudName)) {
				return miniCloud.getOwner();
			}
		}
		return null;
	}

	/**
	 * Deletes one chunk. OneDrive is tried first when licensed. Then the first usable credential
	 * decides: local storage deletes from the local layout, any other provider deletes from its
	 * blob store, and either way the method returns right away. Only when a credential throws does
	 * the loop move on. Google Drive is reached only when no credential returned, and its result
	 * replaces the OneDrive one.
	 */
	@Override
	public FileStatusElement deleteFromCloud(Cloud cloud, String containerName, String fileName, String userName,
			boolean isSync, ChunkDetail chunkDetail) {
		String containerNameTemp = containerName;
		String userNameTemp = userName;
		FileStatusElement fileElement = new FileStatusElement();
		fileElement.setDeleteStatus(false);
		String cloudName = "";
		User user = null;
		try {
			// Sync chunks always live in the default container.
			if (isSync) {
				containerNameTemp = DEFAULT_CONTAINER.toLowerCase();
			}
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();

			user = utilDao.getUserForName(cloud.getCloudId(), userNameTemp);

			if (user != null && !StringUtils.isEmpty(user.getPolicyName())) {
				BackupPolicy backupPolicy = utilDao.getBackupPolicy(cloud.getCloudId(), user.getPolicyName());
				if (backupPolicy != null) {
					CloudCredentials cloudCredentials = backupPolicy.getCloudCredentials();
					if (cloudCredentials != null) {
						cloudCredentialsList.add(cloudCredentials);
					}
				}
			}

			if (CollectionUtils.isEmpty(cloudCredentialsList)) {
				cloudCredentialsList = cloud.getCloudCredentials();
			}
			List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
			boolean isGDEnabled = isGDEnabled(licenseDetails);
			logger.debug("######is isGDEnabled....." + isGDEnabled);
			boolean isODBEnabled = isODBEnabled(licenseDetails);
			logger.debug("######is odb enabled....." + isODBEnabled);

			if (isODBEnabled) {
				fileElement = deleteFileFromODB(cloud, fileName, isSync, chunkDetail, userNameTemp, fileElement, user,
						licenseDetails);
			}
			if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
				boolean isLocalStorageEnabled = false;
				for (CloudCredentials cc : cloudCredentialsList) {
					if (cc == null) {
						continue;
					}
					logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());

					try {
						cloudName = cc.getCloudName();
						if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
							isLocalStorageEnabled = true;
						}
						String directoryName = "";
						if (AWS_S3.equalsIgnoreCase(cc.getProvider()) || S3.equalsIgnoreCase(cc.getProvider())
								|| BACK_BLAZE.equalsIgnoreCase(cc.getProvider())) {
							directoryName = userNameTemp;
							containerNameTemp = cc.getContainerName();
							if (StringUtils.isEmpty(cc.getContainerName())) {
								containerNameTemp = cc.getIdentity();
								logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE
										+ containerNameTemp);
							}
						}

						// The flag is set from credentials seen so far, so after an exception on a
						// local-storage entry the next credential is also handled as local
						// storage.
						if (isLocalStorageEnabled) {
							deleteChunkFromLocalStorage(isSync, chunkDetail, fileElement, cloudCredentialsList, cc);
							return fileElement;
						} else {
							fileElement.setDeleteStatus(deleteFromAppropriateCloud(cc.getProvider(), cc.getIdentity(),
									cc.getCredential(), cc.getEndPointUrl(), containerNameTemp, fileName, directoryName,
									isSync, cloud));
							logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " completed .."
									+ fileElement.getDeleteStatuscode());
							return fileElement;
						}
					} catch (Exception e) {
						logger.trace("" + e);
						logger.error(" $$ upload to blob storage cloud  " + cloudName + FAILED + e.getMessage());
					}
				}
			}

			if (isGDEnabled) {
				return deleteChunkFromGD(cloud, chunkDetail, userNameTemp, fileElement, user, licenseDetails,
						isODBEnabled);
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" $$ upload to cloud  " + cloudName + FAILED + e.getMessage());
			fileElement.setDeleteStatus(false);
		}
		logger.debug(fileElement.isDeleteStatus() + " deleteFromCloud status ");
		return fileElement;
	}

	/**
	 * Deletes a chunk from OneDrive with the same token choice as the upload path. chunkDetail
	 * must not be null. The name is the stored encoded name, or the MD5/Base64 form of the chunk
	 * name with its id removed. Without a device UUID, each of the user's devices is tried until
	 * one reports a delete, and a final call is made with the chunk's own device UUID.
	 */
	private FileStatusElement deleteFileFromODB(Cloud cloud, String fileName, boolean isSync, ChunkDetail chunkDetail,
			String userNameTemp, FileStatusElement fileElement, User user,
			List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);
		logger.error(userNameTemp + " ISODB ENABLED inside delete file from odb........ ");
		boolean isServiceAcct = false;
		PciAuthorizationTokens pciAuthorizationTokens;
		if (isODBUserLevelEnabled) {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
		} else {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
			isServiceAcct = true;
		}
		if (pciAuthorizationTokens != null) {
			PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
			pciTokenElement.setUserName(userNameTemp);
			pciTokenElement.setServiceAcct(isServiceAcct);
			OneDriveUtil odbUtil = OneDriveUtil.getInstance();

			if (user != null) {
				if (StringUtils.isEmpty(user.getOdbLoginId())) {
					pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
				} else {
					pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
				}
				logger.debug(user.getOdbLoginId() + " ....uploading using odbutil for user login id....... "
						+ user.getEmailId());
			} else {
				logger.debug("user is null inside delete from odb...");
			}
			String deviceUUID = chunkDetail.getDeviceUUID();
			logger.debug("fileName........." + fileName);
			if (chunkDetail != null && !StringUtils.isEmpty(chunkDetail.getEncodedName())) {
				fileName = chunkDetail.getEncodedName().replaceAll("/", "_");
			} else {
				fileName = convertStringTOBase64(removeIdFromChunkName(chunkDetail.getCloudChunkName())).replaceAll("/", "_");
			}
			logger.debug("fileName.....fileName...." + fileName);
			if (StringUtils.isEmpty(chunkDetail.getDeviceUUID())) {
				List<Device> devices = utilDao.getAllDevicesForUser(cloud.getCloudId(), user.getUserName());
				if (!CollectionUtils.isEmpty(devices)) {
					for (Device device : devices) {
						if (device == null) {
							continue;
						}
						fileElement = odbUtil.deleteFromODB(pciTokenElement, fileName,
								chunkDetail.getCloudStoragePath(), device.getDeviceUUID());
						if (fileElement.isDeleteStatus()) {
							return fileElement;
						}
					}
				}
			}

			fileElement = odbUtil.deleteFromODB(pciTokenElement, fileName, chunkDetail.getCloudStoragePath(),
					deviceUUID);
		}
		return fileElement;
	}

	/**
	 * With two or more dots, the third dot-separated piece and the character before it are
	 * removed, then the name is cut at the first '_'. Example: "abc_7.enc.42" gives "abc_7.enc",
	 * then "abc". Names with fewer than two dots skip the first step. Errors are logged and the
	 * name processed so far is returned.
	 */
	private String removeIdFromChunkName(String encryptedFileName) {
		try {
			long count = encryptedFileName.chars().filter(ch -> ch =='.').count();
			if(count>=2) {
				String[] split = encryptedFileName.split("\\.");
				encryptedFileName = encryptedFileName.replaceAll("."+split[2],"");
			}
			

			if (encryptedFileName.contains("_")) {
				encryptedFileName = encryptedFileName.substring(0, encryptedFileName.indexOf("_"));
			}
		} catch (Exception e) {
			logger.error("error in Encoding the chunk name " + encryptedFileName + e.getMessage());
			logger.trace("" + e);
		}
		logger.debug("..encryptedFileName.." + encryptedFileName);
		return encryptedFileName;
	}

	private void deleteChunkFromLocalStorage(boolean isSync, ChunkDetail chunkDetail, FileStatusElement fileElement,
			List<CloudCredentials> cloudCredentialsList, CloudCredentials cc) {
		// Sets the credential's provider to the jclouds "filesystem" provider on the passed object
		// itself before the delete uses it.
		cc.setProvider("filesystem");
		fileElement.setDeleteStatus(deleteFromLocalStorage(cloudCredentialsList, cc.getProvider(),
				chunkDetail.getContainerName(), chunkDetail.getCloudChunkName(), chunkDetail.getCloudStoragePath(),
				isSync));
	}

	/**
	 * user must not be null, since its login id is read. The chunk is deleted by its cloud chunk
	 * name. Missing tokens report false.
	 */
	private FileStatusElement deleteChunkFromGD(Cloud cloud, ChunkDetail chunkDetail, String userNameTemp,
			FileStatusElement fileElement, User user, List<CloudCustomisableDetails> licenseDetails,
			boolean isODBEnabled) {
		boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
		logger.error(userNameTemp + " Google drive ENABLED ........ " + isODBEnabled + "......" + user.getOdbLoginId());
		PciAuthorizationTokens pciAuthorizationTokens;
		if (isGDServiceAcctEnabled) {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
		} else {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
		}
		if (pciAuthorizationTokens != null) {
			PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
			pciTokenElement.setUserName(userNameTemp);
			GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();

			if (StringUtils.isEmpty(user.getOdbLoginId())) {
				pciTokenElement.setAccountId(user.getEmailId());
			} else {
				pciTokenElement.setAccountId(user.getOdbLoginId());
			}
			pciTokenElement.setCloudName(cloud.getCloudName());
			logger.debug(user.getOdbLoginId() + " ....uploading using googleDriveUtil for user login id....... "
					+ user.getEmailId());
			boolean deleteStatus = googleDriveUtil.deleteFromGD(pciTokenElement, chunkDetail.getCloudChunkName(), isGDServiceAcctEnabled);
			logger.debug("Chunk got deleted.........." + deleteStatus);
			fileElement.setDeleteStatus(deleteStatus);
		} else {
			fileElement.setDeleteStatus(false);
			logger.error(" Google drive account has expired or not configured for user ... " + userNameTemp);
		}
		return fileElement;
	}

	/**
	 * Deletes one object with the same container normalisation and "<directory>/<name>" keys as
	 * uploadToCloud, creating the container first if it is missing. True unless the store throws.
	 * The context is built before the try, so a builder failure reaches the caller.
	 */
	public boolean deleteFromAppropriateCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName, String fileName, String directoryName, boolean isSync, Cloud cloud) {
		boolean deleteSuccess = false;
		String containerNameTemp = containerName;

		BlobStoreContext context = getBlobStoreContext(provider, identity, passKey, endpointUrl, MULTIPART_PART_SIZE, 2);
		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);
		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();
			Location location = null;

			// The assignable location is only looked up for swift.
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}
			if (!blobStore.containerExists(containerNameTemp)) {
				blobStore.createContainerInLocation(location, containerNameTemp);
			}

			if ((AWS_S3.equalsIgnoreCase(provider) || S3.equalsIgnoreCase(provider)
					|| BACK_BLAZE.equalsIgnoreCase(provider)) && !StringUtils.isEmpty(directoryName) && !isSync) {
				fileName = directoryName + "/" + fileName;
			}
			logger.debug("containerNameTemp..." + containerNameTemp + provider + " upload to dir ...." + directoryName
					+ ". flag..." + isSync + ".....fileName....." + fileName);

			blobStore.removeBlob(containerNameTemp, fileName);
			logger.debug("delete @@SUCCESSFUL.......");
			deleteSuccess = true;
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ....delete failed .... " + e.getMessage());
			deleteSuccess = false;
		} finally {
			context.close();
		}
		return deleteSuccess;

	}

	/**
	 * Scans the cloud's credentials; a null list would throw.
	 */
	private boolean isLocalStorageEnabled(Cloud cloud) {
		boolean isLocalStorageEnabled = false;
		for (CloudCredentials cc : cloud.getCloudCredentials()) {
			if (cc != null && LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
				isLocalStorageEnabled = true;
				break;
			}
		}
		return isLocalStorageEnabled;
	}

	/**
	 * Deletes <base>/(sync|backup)/<container>/<storagePath>/<fileName> with the File API,
	 * creating the folder first if it is missing. A jclouds filesystem context rooted at the
	 * folder's parent ensures a container named after the leaf folder. Reports true even when the
	 * file was already absent; only an exception gives false.
	 */
	private boolean deleteFromLocalStorage(List<CloudCredentials> cloudCredentialsList, String provider,
			String containerName, String fileName, String cloudStoragePath, boolean isSync) {
		boolean deleteSuccess = false;

		String productType = "";
		String loaclStorageBasePath = getLocalStoragePath(cloudCredentialsList);

		logger.debug("..........loaclStorageBasePath...." + loaclStorageBasePath);
		if (isSync) {
			productType = "sync";
		} else {
			productType = "backup";
		}
		String pathByProductType = loaclStorageBasePath + "/" + productType;
		String pathByContainerName = pathByProductType + "/" + containerName;
		String chunkFolderPath = pathByContainerName + "/" + cloudStoragePath;
		File newfile = new File(chunkFolderPath);

		if (!newfile.exists()) {
			newfile.mkdirs();
		}
		Properties properties = new Properties();
		properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
		BlobStoreContext context = ContextBuilder.newBuilder(provider).overrides(properties)
				.buildView(BlobStoreContext.class);
		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();
			Location location = null;

			// The assignable location is only looked up for swift.
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}
			if (!blobStore.containerExists(newfile.getName())) {
				blobStore.createContainerInLocation(location, newfile.getName());
			}
			logger.debug(provider + " upload to dir ...." + cloudStoragePath + ". flag..." + isSync);
			logger.debug(newfile.getAbsolutePath() + "...containerName............." + newfile.getName());
			logger.debug("...fileName............." + fileName);
			File localFile = new File(newfile.getAbsolutePath() + "/" + fileName);
			if (localFile.exists()) {
				localFile.delete();
			} else {
				logger.debug("File not exists...:");
			}

			logger.debug("delete @@SUCCESSFUL......." + newfile.getAbsolutePath() + "/" + fileName);
			deleteSuccess = true;
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ....delete failed .... " + e.getMessage());
			deleteSuccess = false;
		} finally {
			context.close();
		}
		return deleteSuccess;

	}

	/**
	 * Uses only the cloud's first credential. Each chunk's remote name is "<chunk file
	 * name>.<backup file id>", the form the id-removing helpers strip. Failures are logged per
	 * chunk inside the helper and do not stop the loop.
	 */
	@Override
	public void deleteFile(Cloud cloud, BackupFile backupFile) {

		List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();

		CloudCredentials cc = null;

		if (!CollectionUtils.isEmpty(cloudCredentialsList)) {
			cc = cloudCredentialsList.get(0);
		}

		List<ChunkFile> chunkFiles = backupFile.getChunkFiles();
		if (cc != null) {
			for (ChunkFile file : chunkFiles) {
				String fileNameToDelete = file.getFileName() + "." + backupFile.getId();
				logger.debug(" file to delete from cloud ........." + fileNameToDelete);
				deleteFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(),
						fileNameToDelete, cloud);
			}

		}

	}

	/*
	 * delete chunks from cloud
	 */
	private void deleteFromCloud(String provider, String identity, String passKey, String endpointUrl, String fileName,
			Cloud cloud) {
		String containerNameTemp = DEFAULT_CONTAINER.toLowerCase();
		BlobStoreContext context = getBlobStoreContext(provider, identity, passKey, endpointUrl, MULTIPART_PART_SIZE, 2);
		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp, cloud);
		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();
			Location location = null;

			// The assignable location is only looked up for swift.
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}
			if (!blobStore.containerExists(containerNameTemp)) {
				blobStore.createContainerInLocation(location, containerNameTemp);
			}

			blobStore.removeBlob(containerNameTemp, fileName);
			logger.debug("delete @@SUCCESSFUL.......");

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ....delete failed .... " + e.getMessage());
		} finally {
			context.close();
		}

	}

	/*
	 * local storage util
	 */
	private String getLocalStoragePath(List<CloudCredentials> cloudCredentialsList) {
		String cloudStoragePath = PCHelperConstant.getPropertyFileValueParacloudMountPoint();
		for (CloudCredentials cc : cloudCredentialsList) {
			if (cc == null) {
				continue;
			}
			logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());
			if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
				cloudStoragePath = cc.getEndPointUrl();
			}
		}
		return cloudStoragePath;
	}

	public void setOffice365UploadService(Office365UploadServiceImpl office365UploadService) {
		this.office365UploadService = office365UploadService;
	}

	@Override
	public int getCountOfFilesInFolder(Cloud cloud, String cloudStoragePath, String deviceUUID, String userName) {
		int itemCount = 0;
		boolean isServiceAcct = false;
		boolean isODBUserLevelEnabled = isODBUserLevelEnabled(cloud.getCloudCustomisableDetails());
		PciAuthorizationTokens pciAuthorizationTokens;
		if (isODBUserLevelEnabled) {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userName);
		} else {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
			isServiceAcct = true;
		}
		if (pciAuthorizationTokens != null) {

			PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
			pciTokenElement.setUserName(userName);
			pciTokenElement.setServiceAcct(isServiceAcct);
			User user = utilDao.getUserForName(cloud.getCloudId(), userName);
			if (StringUtils.isEmpty(user.getOdbLoginId())) {
				pciTokenElement.setAccountId(user.getEmailId().toLowerCase());
			} else {
				pciTokenElement.setAccountId(user.getOdbLoginId().toLowerCase());
			}
			itemCount = office365UploadService.getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, deviceUUID);
		} else {
			logger.debug(".........pci token is null......");
		}

		return itemCount;
	}

	@Override
	public String checkOdbFolders(Cloud cloud, String userName, String odbLoginId, Map<String, Long> foldersMap,
			StringBuilder response) throws ClientProtocolException, IOException {
		boolean isODBUserLevelEnabled = isODBUserLevelEnabled(cloud.getCloudCustomisableDetails());
		PciAuthorizationTokens pciAuthorizationTokens;
		if (isODBUserLevelEnabled) {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userName);
		} else {
			pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
		}
		if (pciAuthorizationTokens != null) {

			PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
			pciTokenElement.setUserName(userName);
			pciTokenElement.setAccountId(odbLoginId);
			if (!isODBUserLevelEnabled) {
				pciTokenElement.setServiceAcct(true);
			}
			String folderUrl=PCHelperConstant.getZallaviaLibrarySizeUrl(pciTokenElement.getSharePointUrl(), pciTokenElement.getAccountId(),"PB");
			return office365UploadService.checkOdbFolders(pciTokenElement,folderUrl, foldersMap,response);
		}
		return "";

	}
}
