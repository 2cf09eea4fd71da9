package com.pg.controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;

/**
 * What peer gateways and the portal fetch from this gateway for a file it still holds (queued, not
 * yet in the clouds): its FileInfo as JSON (headers backupId, cloudName, and userName on the
 * per-user form) and the raw bytes of one of its chunks (header filePath, a path under this
 * gateway's mount point). 204 when this gateway does not hold it.
 */
@Controller
public class PeerGatewayController {

	private static Logger logger = LoggerFactory.getLogger(PeerGatewayController.class);

	@Autowired
	private UploadService uploadService;

	@RequestMapping(value = "/get/fileInfo/", method = RequestMethod.GET, produces = "application/json")
	public ResponseEntity<FileInfo> getFileInfo(HttpServletRequest request) {
		FileInfo fileInfo = uploadService.getFileFromPG(null, request.getHeader("cloudName"),
				request.getHeader("backupId"), false);
		return fileInfo == null ? ResponseEntity.noContent().build() : ResponseEntity.ok(fileInfo);
	}

	@RequestMapping(value = "/get/user/fileInfo/", method = RequestMethod.GET, produces = "application/json")
	public ResponseEntity<FileInfo> getUserFileInfo(HttpServletRequest request) {
		String userName = request.getHeader("userName");
		FileInfo fileInfo = uploadService.getFileFromPG(userName, request.getHeader("cloudName"),
				request.getHeader("backupId"), false);
		if (fileInfo == null || !StringUtils.equalsIgnoreCase(userName, fileInfo.getUserName())) {
			return ResponseEntity.noContent().build();
		}
		return ResponseEntity.ok(fileInfo);
	}

	@RequestMapping(value = "/download/frompg/", method = RequestMethod.GET)
	public void downloadFromPg(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String filePath = request.getHeader("filePath");
		File file = new File(StringUtils.defaultString(filePath));
		String mountPoint = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint()).getCanonicalPath()
				+ File.separator;
		if (StringUtils.isEmpty(filePath) || !file.getCanonicalPath().startsWith(mountPoint)) {
			logger.error("Chunk asked for outside the mount point: " + filePath);
			response.setStatus(400);
			return;
		}
		if (!file.isFile()) {
			response.setStatus(204);
			return;
		}
		response.setContentType("application/octet-stream");
		response.setContentLengthLong(file.length());
		Files.copy(file.toPath(), response.getOutputStream());
	}
}
