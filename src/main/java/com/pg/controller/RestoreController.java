/*
 * Serves client restores by turning request values into a RestoreElement and handing it, with the
 * cloud of id 1 and the user name, to DownloadService, which writes the files straight into the
 * servlet response. Every value goes through getValue, so a request parameter wins over a header
 * of the same name. The count endpoint and both restore forms build the element the same way
 * through getRestoreElement. The external-file endpoint instead resolves the user's stored token
 * element and streams a single decrypted file. Service failures become HTTP statuses, using the
 * exception's own code where it carries one.
 */
package com.pg.controller;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.exception.ParacloudBackupException;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.User;

/**
 * Restore to a client. Each value is read from the request parameter of its name, else from the
 * header. What to restore: backupId (one version), else filePath (folder, or the file's folder)
 * with fileName, all versions when downloadAllVersions is true, else the latest. The files come
 * back in the ----PARABLUEOF stream; 204 when nothing matches, 400 for a backupId that is no ObjectId.
 */
@Controller
public class RestoreController {

	private static Logger logger = LoggerFactory.getLogger(RestoreController.class);

	@Autowired
	private DownloadService downloadService;

	@Autowired
	private UtilService utilService;

	/** Answers the number of files the restore will send, in header count. */
	@RequestMapping(value = "/restore/files/count/", method = RequestMethod.GET)
	public void countOfFilesToDownload(HttpServletRequest request, HttpServletResponse response) {
		// The element is built exactly as for a restore. No status other than 200 is set here, so
		// an exception from the service propagates out of the handler.
		long count = downloadService.countOfFilesToDownload(1, getRestoreElement(request), getValue(request, "userName"));
		response.setHeader("count", String.valueOf(count));
		response.setStatus(200);
	}

	@RequestMapping(value = "/restore/files/", method = RequestMethod.GET)
	public void restoreFiles(HttpServletRequest request, HttpServletResponse response) {
		restore(request, response, false);
	}

	/** As /restore/files/, with isImmediateFolderLevel=true restoring only the folder's own files. */
	@RequestMapping(value = "/restore/files/new/", method = RequestMethod.GET)
	public void restoreFilesNew(HttpServletRequest request, HttpServletResponse response) {
		restore(request, response, true);
	}

	/** The decrypted file of backupId whose chunks lie in the user's OneDrive (Live API). */
	@RequestMapping(value = "/restore/external/file/", method = RequestMethod.GET)
	public void restoreFileForExternalStorage(HttpServletRequest request, HttpServletResponse response) {
		try {
			User user = utilService.getUserInfoByName(1, getValue(request, "userName"));
			// A missing user gives a null token element, so an unknown user and a user without a
			// token both end in 400.
			PciAuthorizationTokenElement tokenElement = user == null ? null
					: utilService.getPCITokenElement(1, user.getUserId());
			if (tokenElement == null) {
				response.setStatus(400);
				return;
			}
			// The user name comes from the stored user, not from the request value, so it keeps
			// the stored spelling.
			tokenElement.setCloudName(getValue(request, "cloudName"));
			tokenElement.setUserName(user.getUserName());
			// isExternalDownload is false for anything but "true" in any case; the encryption key
			// is the "backup" key of cloud 1.
			DownloadTO downloadTO = downloadService.restoreFileForExternalStorage(tokenElement,
					getValue(request, "fileName"), getValue(request, "filePath"), utilService.getEncryptionKey(1, "backup"),
					getValue(request, "deviceUUID"), getValue(request, "backupId"), getValue(request, "gatewayName"),
					Boolean.parseBoolean(getValue(request, "isExternalDownload")));
			response.setContentType("application/octet-stream");
			// The checksum header must be set before the body is copied, because headers cannot
			// change once the response is committed; a failure after that point can no longer
			// change the status.
			response.setHeader("md5Checksum", downloadTO.getMd5());
			// try-with-resources closes the cloud stream even when copying to the client fails.
			try (java.io.InputStream in = downloadTO.getInputStream()) {
				IOUtils.copy(in, response.getOutputStream());
			}
		} catch (ParacloudBackupException e) {
			logger.error("External restore failed: " + e.getMessage());
			// The service's own response code is used instead of a generic 500.
			response.setStatus(e.getResponseCode());
		} catch (Exception e) {
			logger.error("External restore failed: " + e);
			response.setStatus(500);
		}
	}

	/**
	 * newForm selects restoreFilesFromCloudNew, which also takes isImmediateFolderLevel as a raw
	 * string. A missing or non-numeric skipValue, totalCount or downloadedCount is parsed to 0,
	 * and every call gets a fresh, empty map.
	 */
	private void restore(HttpServletRequest request, HttpServletResponse response, boolean newForm) {
		try {
			RestoreElement restoreElement = getRestoreElement(request);
			// The content type is set before the service starts writing file data into the
			// response.
			response.setContentType("application/octet-stream");
			long downloaded;
			if (newForm) {
				downloaded = downloadService.restoreFilesFromCloudNew(utilService.getCloud(1), restoreElement,
						getValue(request, "userName"), response, NumberUtils.toInt(getValue(request, "skipValue")), NumberUtils.toLong(getValue(request, "totalCount")),
						NumberUtils.toLong(getValue(request, "downloadedCount")), new HashMap<String, Long>(),
						getValue(request, "isImmediateFolderLevel"), Boolean.parseBoolean(getValue(request, "isEncodedEnabled")),
						getValue(request, "serverModifiedTime"));
			} else {
				downloaded = downloadService.restoreFilesFromCloud(utilService.getCloud(1), restoreElement,
						getValue(request, "userName"), response, NumberUtils.toInt(getValue(request, "skipValue")), NumberUtils.toLong(getValue(request, "totalCount")),
						NumberUtils.toLong(getValue(request, "downloadedCount")), new HashMap<String, Long>(),
						Boolean.parseBoolean(getValue(request, "isEncodedEnabled")), getValue(request, "serverModifiedTime"));
			}
			// A return of -1 means nothing was sent. It becomes 204 only while the status is still
			// 200, so any other status the service set is kept.
			if (downloaded == -1 && response.getStatus() == 200) {
				response.setStatus(204);
			}
			// Commits the status and headers even when no body was written, for example for a 204.
			response.flushBuffer();
		} catch (BlukryptClientAbortException e) {
			// The client has gone, so no status is set.
			logger.error("Restore aborted by the client: " + e.getMessage());
		} catch (ParacloudBackupException e) {
			logger.error("Restore failed: " + e.getMessage());
			response.setStatus(e.getResponseCode());
		} catch (IllegalArgumentException e) {
			logger.error("Restore refused: " + e.getMessage());
			// This handler sits before the general Exception handler, so such failures map to 400
			// instead of 500.
			response.setStatus(400);
		} catch (Exception e) {
			logger.error("Restore failed: " + e);
			response.setStatus(500);
		}
	}

	private static RestoreElement getRestoreElement(HttpServletRequest request) {
		RestoreElement restoreElement = new RestoreElement();
		restoreElement.setBackupId(getValue(request, "backupId"));
		restoreElement.setCloudName(getValue(request, "cloudName"));
		restoreElement.setDeviceUUID(getValue(request, "deviceUUID"));
		// The request's filePath becomes the element's devicePath.
		restoreElement.setDevicePath(getValue(request, "filePath"));
		restoreElement.setFileName(getValue(request, "fileName"));
		String restoreBatchId = getValue(request, "restoreBatchId");
		// Without a restoreBatchId, each request gets a new batch id from a fresh ObjectId.
		restoreElement.setRestoreBatchId(StringUtils.isEmpty(restoreBatchId) ? new ObjectId().toHexString() : restoreBatchId);
		// Anything but "true", including a missing value, restores only the latest version.
		restoreElement.setDownloadAllVersions(Boolean.parseBoolean(getValue(request, "downloadAllVersions")));
		return restoreElement;
	}

	private static String getValue(HttpServletRequest request, String name) {
		// An empty parameter counts as absent. For example, ?userName= together with the header
		// userName: x yields x.
		return StringUtils.isEmpty(request.getParameter(name)) ? request.getHeader(name) : request.getParameter(name);
	}
}
