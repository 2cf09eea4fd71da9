/*
 * Handles portal downloads of backup files and folders as zips, and deletes zip files that sit
 * under configured upload roots. Download requests are parsed into a DownloadFileTO by
 * getRequestParameters, which Base64-decodes filePath and fileName, then passed to DownloadService
 * or SyncDownloadServiceImpl, which write the content into the response themselves. Results reach
 * the client through HTTP status codes: 449 when a ParacloudBackupException is caught, 500 for
 * other exceptions. The download endpoints load cloud id 1 from UtilService, and a backup file
 * download with a positive size saves an audit entry.
 */
package com.pg.controller;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.pg.sync.service.impl.SyncDownloadServiceImpl;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class CommonDownloadController {

	private Logger logger = LoggerFactory.getLogger(CommonDownloadController.class);

	@Autowired
	private UtilService utilService;

	@Autowired
	private DownloadService downloadService;

	/**
	 * Injected by Spring, but setSyncDownloadService below also lets it be set by hand.
	 */
	@Autowired
	private SyncDownloadServiceImpl syncDownloadService;

	/**
	 * Serves single backup files only: the isSync parameter is required and decides the branch.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/portal/download/files/", method = RequestMethod.GET)
	public void downloadFileForPortal(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {

		String browserType = request.getHeader("user-agent");
		InputStream inputStream = null;
		try {
			boolean  isSync = false;
			String isSyncFlag = request.getParameter("isSync");

			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			String loginUserName = request.getParameter("loginUserName");
			logger.debug("...loginUserName..." + loginUserName);
			// A missing or empty isSync ends the request with 400 before any service or cloud
			// lookup; "false" (or any value other than "true", ignoring case) takes the backup
			// path.
			if (!StringUtils.isEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(400);
				return;
			}
			DownloadTO downloadTO = null;

			// The cloud is looked up by the fixed id 1, not by cloudName; cloudName only travels
			// in the TO and to the service.
			Cloud cloud = utilService.getCloud(1);
			if (isSync) {
				// sync file downloads are not served by this endpoint
				response.setStatus(400);
			} else {
				logger.debug("<<<Downloading backup file>>>" + request.getParameter("backupID"));
				downloadFileTO.setBackupID(request.getParameter("backupID"));
				downloadTO = backupFileDownloadForPortal(downloadFileTO, cloud, cloudName, response, browserType);
			}

			if (downloadTO != null)
				logger.debug(" File size after  ...." + downloadTO.getSize());
			// A returned size of 0 counts as failure: the status becomes 449 and no audit entry is
			// written, the same as a null result.
			if (downloadTO != null && downloadTO.getSize() > 0) {
				response.setStatus(200);
				saveAuditHistory(downloadFileTO, loginUserName, cloud);
			} else {
				logger.debug("file download file input stream is null>>>>>>>>>>>$$$$$$$$$$$$ ");
				response.setStatus(449);
			}

		} catch (ParacloudBackupException e) {
			logger.trace("" + e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");
	}

	/**
	 * Writes nothing when loginUserName is null or empty. The object is the path and name joined
	 * by "/": filePath "docs" and fileName "a.txt" give "docs/a.txt".
	 */
	private void saveAuditHistory(DownloadFileTO downloadFileTO, String loginUserName, Cloud cloud) {
		if (!StringUtils.isEmpty(loginUserName)) {
			AuditHistory auditHistory = new AuditHistory();
			StringBuilder action = new StringBuilder("Downloaded file ");
			auditHistory.setAction(action.toString());
			auditHistory.setActionByUserName(loginUserName);
			auditHistory.setActionOnObject(downloadFileTO.getFilePath() + "/" + downloadFileTO.getFileName());
			auditHistory.setTimestamp(System.currentTimeMillis());
			auditHistory.setActionUsingObject("Portal");
			auditHistory.setActionType(4);
			logger.debug("Action type" + auditHistory.getActionType());
			// The audit is stored under the id of the cloud fetched for the download.
			utilService.saveAudit(cloud.getCloudId(), auditHistory);
		}
	}

	/**
	 * The service writes the file bytes to the response; the returned DownloadTO is only used by
	 * the caller for its size check.
	 */
	private DownloadTO backupFileDownloadForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			HttpServletResponse response, String browserType) {
		return downloadService.downloadBackupFileForPortal(downloadFileTO, cloud, cloudName, response, browserType);
	}

	// filePath and fileName arrive Base64-encoded
	private DownloadFileTO getRequestParameters(HttpServletRequest request, String cloudName) {
		// Only non-empty filePath and fileName are decoded; null or "" pass through unchanged.
		// isFolder is set only when the parameter is present, so otherwise the TO keeps its
		// default. backupID is not set here; each caller sets it.
		DownloadFileTO downloadFileTO = new DownloadFileTO();
		String actionType = request.getParameter("actionType");
		String filePath = request.getParameter("filePath");
		if (!StringUtils.isEmpty(filePath)) {
			filePath = decodeBase64UTFString(request.getParameter("filePath"));
		}

		String userName = request.getParameter("userName");
		String fileName = request.getParameter("fileName");
		if (!StringUtils.isEmpty(fileName)) {
			fileName = decodeBase64UTFString(request.getParameter("fileName"));
		}
		String gatewayName = request.getParameter("gatewayName");
		String isFolder = request.getParameter("isFolder");
		if (!StringUtils.isEmpty(isFolder)) {
			downloadFileTO.setFolder(Boolean.parseBoolean(isFolder));
		}
		downloadFileTO.setCloudName(cloudName);
		downloadFileTO.setFileName(fileName);
		downloadFileTO.setFilePath(filePath);
		downloadFileTO.setGatewayName(gatewayName);
		downloadFileTO.setUserName(userName);
		downloadFileTO.setActionType(actionType);
		return downloadFileTO;
	}

	/**
	 * Decodes with the commons-codec Base64 and reads the bytes as UTF-8. On
	 * UnsupportedEncodingException it logs and returns the input as given, still encoded.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.trace("" + e);
			logger.error("" + e.getMessage());
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

	/**
	 * Picks the sync or backup zip service by isSync; when isSync is absent it stays false and the
	 * backup folder path is used.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/download/folderAsZip/", method = RequestMethod.GET)
	public void downloadSyncPortalFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		InputStream inputStream = null;

		String browserType = request.getHeader("user-agent");
		try {
			String fileName = "";
			String syncRevisionId = "";
			String filePath = "";
			String userName = "";
			String gatewayName = "";
			boolean isFolder = false;
			boolean isSync = false;
			// Keys are matched ignoring case, so "ISSYNC" also counts, and when a key repeats, its
			// last value wins. The fileName and filePath kept here are the raw, still-encoded
			// values.
			Map<String, String[]> parameters = request.getParameterMap();
			for (String key : parameters.keySet()) {
				String[] vals = parameters.get(key);
				for (String val : vals) {
					if ("fileName".equalsIgnoreCase(key)) {
						fileName = val;
					}
					if ("syncRevisionId".equalsIgnoreCase(key)) {
						syncRevisionId = val;
					}
					if ("filePath".equalsIgnoreCase(key)) {
						filePath = val;
					}
					if ("userName".equalsIgnoreCase(key)) {
						userName = val;
					}

					if ("isFolder".equalsIgnoreCase(key)) {
						isFolder = Boolean.parseBoolean(val);

					}

					if ("isSync".equalsIgnoreCase(key)) {
						isSync = Boolean.parseBoolean(val);
					}
				}
			} 
			// The TO is parsed again from the same request, so its fileName and filePath are the
			// decoded forms.
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			// backupID carries the sync revision id to both branches of downloadFolderAsZip.
			downloadFileTO.setBackupID(syncRevisionId); // set revision id
			logger.debug(syncRevisionId + " Filename ..." + downloadFileTO.getFileName());
			logger.debug(syncRevisionId + "  DOWNLOAD FILE  STARTED for portal1 ...." + fileName);
			String deviceUUID = "Portal";
			DownloadTO downloadTO = null;
			String saltKey = utilService.getEncryptionKey(1, "sync");

			Cloud cloud = utilService.getCloud(1);
			// Decoded name and path from the TO are passed, not the raw loop values. The returned
			// DownloadTO is not checked, so on success the status is whatever the service set on
			// the response.
			downloadTO = downloadFolderAsZip(cloud, userName, downloadFileTO.getFileName(), downloadFileTO.getFilePath(),
					saltKey, deviceUUID, syncRevisionId, response, browserType, isSync, downloadFileTO);
		} catch (ParacloudBackupException e) {
			logger.trace("" + e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);

		} catch (Exception e) {
			logger.trace("" + e);
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");
	}

	/**
	 * The sync branch gets the separate fields; the backup branch gets the whole TO and the user
	 * agent instead.
	 */
	private DownloadTO downloadFolderAsZip(Cloud cloud, String userName, String fileName, String filePath,
			String saltKey, String deviceUUID, String syncRevisionId, HttpServletResponse response, String browserType,
			boolean isSync, DownloadFileTO downloadFileTO) {
		if (isSync) {
			return syncDownloadService.downloadZipSyncFileForPortal(cloud, fileName, filePath, syncRevisionId, userName,
					response);
		} else {
			return downloadService.downloadBackupFolderForPortal(downloadFileTO, cloud, response, browserType);
		}
	}

	public void setSyncDownloadService(SyncDownloadServiceImpl syncDownloadService) {
		this.syncDownloadService = syncDownloadService;
	}

	/**
	 * The path comes from the filePath header. A null header makes new File throw, which the
	 * generic catch turns into 500.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/delete/zipFile/", method = RequestMethod.DELETE)
	public void deleteZipFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		String filePath = request.getHeader("filePath");
		try {
			logger.debug("filePath...." + filePath);
			File file = new File(filePath);
			String canonicalPath = file.getCanonicalPath();
			// The canonical path must start with the canonical default upload root or sync upload
			// root plus a separator. The appended separator keeps a sibling such as
			// "/data/upload2" from passing for root "/data/upload". Canonicalising first resolves
			// ".." segments before the check.
			if (!canonicalPath.startsWith(new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)).getCanonicalPath() + File.separator)
					&& !canonicalPath.startsWith(new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)).getCanonicalPath() + File.separator)) {
				response.setStatus(400);
			} else if (file.exists()) {
				// File.delete returns false instead of throwing, which maps to 500. A path inside
				// a root that does not exist gets 507.
				response.setStatus(file.delete() ? 200 : 500);
			} else {
				logger.debug("File not presnt..." + filePath);
				response.setStatus(507);
			}
		} catch (ParacloudBackupException e) {
			logger.trace("" + e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);

		} catch (Exception e) {
			logger.trace("" + e);
			response.setStatus(500);
		}
		logger.debug(" end of  download file  delete for portal ....");
	}

}
