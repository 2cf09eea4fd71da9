package com.pg.helper.constant;

import org.apache.commons.lang.StringUtils;

/**
 * The gateway's settings, filled once at start by InitiateSettings and read by every thread.
 * Setters take the text stored in the component's properties; null, empty or unreadable text
 * gives the default.
 */
public class PCHelperConstant {

	/** Status of a backed-up file version; toString() is the constant's name. */
	public enum REVISION_STATUS {
		ADDED, MODIFIED, DELETED
	}

	private static final String DEFAULT_MOUNT_POINT = "/mnt/";
	private static final String DEFAULT_PB_FOLDER = "PB";

	private static volatile String componentName;
	private static volatile String mountPoint = DEFAULT_MOUNT_POINT;
	private static volatile boolean sslAuthEnabled;
	private static volatile String paracloudUrl;
	private static volatile String localDBUrl;
	private static volatile String encryptionEnabled;
	private static volatile String syncFtpHost;
	private static volatile String syncFtpUser;
	private static volatile String syncFtpPwd;
	private static volatile String syncUploadPath;
	private static volatile boolean syncFtpEnabled;
	private static volatile boolean localStorageEnabled;
	private static volatile String proxyHost;
	private static volatile int proxyPort;
	private static volatile String proxyUserName;
	private static volatile String proxyPassword;
	private static volatile String gatewayName;
	private static volatile String odbDecorationValue;
	private static volatile int retryOdbFolderValue;
	private static volatile String odbCallFrequency;
	private static volatile int queryLimit;
	private static volatile int restoreQueryLimit;
	private static volatile boolean backupCollectionQueryRequired;
	private static volatile boolean chunkCollectionQueryRequired;
	private static volatile int chunkTotalBuckets;
	private static volatile boolean updatePgNameWhenChunkNotFound;
	private static volatile boolean deleteBkpTblWhenChunksNotFound;
	private static volatile int jobThreadLimit = 4;
	private static volatile int maxRetryForChunkUpdate = 5;
	private static volatile int pgOverloadLimit = 100;
	private static volatile long pgOverLoadInactivityPeriod = 30 * 60 * 1000L;
	private static volatile int threadLimit = 4;
	private static volatile boolean jobsStopEnabled;
	private static volatile Object jobConfig;

	// Outside hosts the code calls, which a setting may point elsewhere (e.g. at a stand-in).
	private static volatile String graphServiceRoot = "https://graph.microsoft.com/v1.0";
	private static volatile String googleDriveRootUrl = "https://www.googleapis.com/";
	private static volatile String googleTokenUrl = "https://accounts.google.com/o/oauth2/token";
	private static volatile String liveApiUrl = "https://apis.live.net/v5.0/";
	private static volatile int syncFtpPort = 21;

	private PCHelperConstant() {
	}

	private static int toInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	private static boolean toBoolean(String value) {
		return value != null && Boolean.parseBoolean(value.trim());
	}

	private static String orDefault(String value, String defaultValue) {
		return StringUtils.isBlank(value) ? defaultValue : value.trim();
	}

	public static String getComponentName() {
		return componentName;
	}

	public static void setComponentName(String value) {
		componentName = value;
	}

	/** The root data folder, always ending in "/". */
	public static String getPropertyFileValueParacloudMountPoint() {
		return mountPoint;
	}

	public static void setPropertyFileValueParacloudMountPoint(String value) {
		String path = orDefault(value, DEFAULT_MOUNT_POINT);
		mountPoint = path.endsWith("/") ? path : path + "/";
	}

	public static void setPropertyFileValueSslAuthEnabled(String value) {
		sslAuthEnabled = toBoolean(value);
	}

	/** The central server's base URL, without a trailing "/". */
	public static String getPropertyFileValueForParacloudUrl() {
		return paracloudUrl;
	}

	public static void setPropertyFileValueParacloudUrl(String value) {
		paracloudUrl = value == null ? null : StringUtils.removeEnd(value.trim(), "/");
	}

	public static void setPropertyFileValueForLocalDBUrl(String value) {
		localDBUrl = value;
	}

	/** Only the exact text "true" turns on per-chunk encryption. */
	public static String getPropertyFileValueEncryptionEnabled() {
		return encryptionEnabled;
	}

	public static void setPropertyFileValueEncryptionEnabled(String value) {
		encryptionEnabled = value;
	}

	public static String getSyncFtpHostProperty() {
		return syncFtpHost;
	}

	public static void setSyncFtpHostProperty(String value) {
		syncFtpHost = value;
	}

	public static String getSyncFtpUserProperty() {
		return syncFtpUser;
	}

	public static void setSyncFtpUserProperty(String value) {
		syncFtpUser = value;
	}

	public static String getSyncFtpPwdProperty() {
		return syncFtpPwd;
	}

	public static void setSyncFtpPwdProperty(String value) {
		syncFtpPwd = value;
	}

	/** Local folder (and FTP folder) of local-storage and FTP copies; unset, "syncupload" under the mount point. */
	public static String getPropertyFileValueSyncUploadPath() {
		return StringUtils.isBlank(syncUploadPath) ? mountPoint + "syncupload" : syncUploadPath;
	}

	public static void setPropertyFileValueSyncUploadPath(String value) {
		syncUploadPath = value;
	}

	public static boolean getPropertyFileValueSyncFtpEnabled() {
		return syncFtpEnabled;
	}

	public static void setPropertyFileValueSyncFtpEnabled(String value) {
		syncFtpEnabled = toBoolean(value);
	}

	public static boolean getPropertyFileValueLocalStorageEnabled() {
		return localStorageEnabled;
	}

	public static void setPropertyFileValueLocalStorageEnabled(String value) {
		localStorageEnabled = toBoolean(value);
	}

	public static String getProxyHost() {
		return proxyHost;
	}

	public static void setProxyHost(String value) {
		proxyHost = value;
	}

	/** 0 when unset, which means no proxy. */
	public static int getProxyPort() {
		return proxyPort;
	}

	public static void setProxyPort(String value) {
		proxyPort = toInt(value, 0);
	}

	public static String getProxyUserName() {
		return proxyUserName;
	}

	public static void setProxyUserName(String value) {
		proxyUserName = value;
	}

	public static String getProxyPassword() {
		return proxyPassword;
	}

	public static void setProxyPassword(String value) {
		proxyPassword = value;
	}

	public static String getPropertyFileValueGatewayname() {
		return gatewayName;
	}

	public static void setPropertyFileValueGatewayname(String value) {
		gatewayName = value;
	}

	/** User-Agent sent to SharePoint when not empty. */
	public static String getODBDecorationValue() {
		return odbDecorationValue;
	}

	public static void setODBDecorationValue(String value) {
		odbDecorationValue = value;
	}

	public static int getRetryOdbFolderValue() {
		return retryOdbFolderValue;
	}

	public static void setRetryOdbFolderValue(String value) {
		retryOdbFolderValue = toInt(value, 0);
	}

	public static void setODBCallFrequency(String value) {
		odbCallFrequency = value;
	}

	public static void setQueryLimit(String value) {
		queryLimit = toInt(value, 0);
	}

	public static void setRestoreQueryLimit(String value) {
		restoreQueryLimit = toInt(value, 0);
	}

	public static void setBackupCollectionQueryRequired(String value) {
		backupCollectionQueryRequired = toBoolean(value);
	}

	public static void setChunkCollectionQueryRequired(String value) {
		chunkCollectionQueryRequired = toBoolean(value);
	}

	public static void setChunkTotalBuckets(String value) {
		chunkTotalBuckets = toInt(value, 0);
	}

	public static boolean getPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv() {
		return updatePgNameWhenChunkNotFound;
	}

	public static void setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(String value) {
		updatePgNameWhenChunkNotFound = toBoolean(value);
	}

	public static boolean getPropertyFileValueDeleteBkptblWhenChunksNotFound() {
		return deleteBkpTblWhenChunksNotFound;
	}

	public static void setPropertyFileValueDeleteBkptblWhenChunksNotFound(String value) {
		deleteBkpTblWhenChunksNotFound = toBoolean(value);
	}

	public static int getJobThreadLimit() {
		return jobThreadLimit;
	}

	public static void setJobThreadLimit(String value) {
		jobThreadLimit = Math.max(1, toInt(value, 4));
	}

	/** Always positive: the retry loop never ends at 0. */
	public static int getMaxRetryForChunkUpdate() {
		return maxRetryForChunkUpdate;
	}

	public static void setMaxRetryForChunkUpdate(String value) {
		int retries = toInt(value, 5);
		maxRetryForChunkUpdate = retries > 0 ? retries : 5;
	}

	/** Devices allowed to back up at once; 0 or less refuses every handshake. */
	public static int getPGOverloadLimit() {
		return pgOverloadLimit;
	}

	public static void setPGOverloadLimit(String value) {
		pgOverloadLimit = toInt(value, 100);
	}

	/** Milliseconds of idleness after which a device's slot is freed. */
	public static long getPGOverLoadInactivityPeriod() {
		return pgOverLoadInactivityPeriod;
	}

	public static void setPGOverLoadInactivityPeriod(String value) {
		try {
			pgOverLoadInactivityPeriod = Long.parseLong(value.trim());
		} catch (RuntimeException e) {
			pgOverLoadInactivityPeriod = 30 * 60 * 1000L;
		}
	}

	public static int getThreadLimit() {
		return threadLimit;
	}

	public static void setThreadLimit(String value) {
		threadLimit = Math.max(1, toInt(value, 4));
	}

	public static boolean isJobsStopEnabled() {
		return jobsStopEnabled;
	}

	public static void setJobsStopEnabled(String value) {
		jobsStopEnabled = toBoolean(value);
	}

	/** The job configuration of this component, as JobConfigService returns it. */
	public static Object getJobConfig() {
		return jobConfig;
	}

	public static void setJobConfig(Object value) {
		jobConfig = value;
	}

	/** No setting sets it: empty, so requests keep their own gateway name. */
	public static String getPropertyFileValueLoadBalancerIp() {
		return "";
	}

	public static boolean isReadPreferenceFromSecondary() {
		return false;
	}

	/** Temp folder of incoming chunks, under the mount point. */
	public static String getMntTempChunkPath() {
		return mountPoint + "tempchunk/";
	}

	public static String getZallaviaFolderBasePath() {
		return mountPoint;
	}

	public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
		return mountPoint + cloudName + "/upload/";
	}

	public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
		return mountPoint + cloudName + "/sync-upload/";
	}

	public static String getPropertyFileValueDefaultExtDownloadPath(String cloudName) {
		return mountPoint + cloudName + "/ext-download/";
	}

	/** Microsoft Graph's service root, e.g. "https://graph.microsoft.com/v1.0" (no trailing "/"). */
	public static String getGraphServiceRoot() {
		return graphServiceRoot;
	}

	public static void setGraphServiceRoot(String value) {
		graphServiceRoot = StringUtils.removeEnd(orDefault(value, "https://graph.microsoft.com/v1.0"), "/");
	}

	/** Google API root URL for the Drive client, ending in "/". */
	public static String getGoogleDriveRootUrl() {
		return googleDriveRootUrl;
	}

	public static void setGoogleDriveRootUrl(String value) {
		String url = orDefault(value, "https://www.googleapis.com/");
		googleDriveRootUrl = url.endsWith("/") ? url : url + "/";
	}

	/** Google's OAuth token URL. */
	public static String getGoogleTokenUrl() {
		return googleTokenUrl;
	}

	public static void setGoogleTokenUrl(String value) {
		googleTokenUrl = orDefault(value, "https://accounts.google.com/o/oauth2/token");
	}

	/** Live API base of OneDrive file content, ending in "/" (file id and "/content" follow). */
	public static String getLiveApiUrl() {
		return liveApiUrl;
	}

	public static void setLiveApiUrl(String value) {
		String url = orDefault(value, "https://apis.live.net/v5.0/");
		liveApiUrl = url.endsWith("/") ? url : url + "/";
	}

	/**
	 * SharePoint REST URL of a folder in the user's OneDrive library: pbFolderName/userFolder/
	 * cloudStoragePath under Documents (empty parts are left out). "/Files/add(...)" and
	 * "/itemcount" are appended by callers.
	 */
	public static String getZallaviaLibraryUrl(String sharePointUrl, String accountId, String userFolder,
			String cloudStoragePath, String pbFolderName) {
		return folderUrl(sharePointUrl, accountId, joinPath(orDefault(pbFolderName, DEFAULT_PB_FOLDER), userFolder, cloudStoragePath));
	}

	/**
	 * SharePoint REST URL of a file's content; it ends in "/$value", which delete cuts off to get
	 * the file resource.
	 */
	public static String getLibraryDownloadUrl(String sharePointUrl, String fileName, String accountId,
			String userFolder, String cloudStoragePath, String pbFolderName) {
		String path = joinPath(orDefault(pbFolderName, DEFAULT_PB_FOLDER), userFolder, cloudStoragePath, fileName);
		return siteUrl(sharePointUrl, accountId) + "/_api/web/GetFileByServerRelativeUrl('" + libraryPath(accountId, path)
				+ "')/$value";
	}

	public static String getZallaviaLibraryUrlForFolderCheck(String sharePointUrl, String accountId, String relativeFolder) {
		return folderUrl(sharePointUrl, accountId, joinPath(relativeFolder));
	}

	/** Folder URL with its sub-folders expanded, as the folder-size check walks it. */
	public static String getZallaviaLibrarySizeUrl(String sharePointUrl, String accountId, String folder) {
		return folderUrl(sharePointUrl, accountId, joinPath(folder)) + "?$select=StorageMetrics&$expand=Folders";
	}

	/** "user@x.com" gives "/personal/user_x_com", the user's OneDrive site. */
	private static String personalPath(String accountId) {
		return "/personal/" + String.valueOf(accountId).replace('@', '_').replace('.', '_');
	}

	private static String siteUrl(String sharePointUrl, String accountId) {
		return StringUtils.removeEnd(String.valueOf(sharePointUrl), "/") + personalPath(accountId);
	}

	private static String libraryPath(String accountId, String path) {
		return personalPath(accountId) + "/Documents/" + path;
	}

	private static String folderUrl(String sharePointUrl, String accountId, String path) {
		return siteUrl(sharePointUrl, accountId) + "/_api/web/GetFolderByServerRelativeUrl('" + libraryPath(accountId, path) + "')";
	}

	/** Joins the non-empty segments of the parts with "/". */
	private static String joinPath(String... parts) {
		StringBuilder path = new StringBuilder();
		for (String part : parts) {
			for (String segment : StringUtils.split(StringUtils.defaultString(part), '/')) {
				if (path.length() > 0) {
					path.append('/');
				}
				path.append(segment);
			}
		}
		return path.toString();
	}

	/** Port of the FTP server at ftpHost; unset, 21. */
	public static int getSyncFtpPortProperty() {
		return syncFtpPort;
	}

	public static void setSyncFtpPortProperty(String value) {
		syncFtpPort = toInt(value, 21);
	}
}
