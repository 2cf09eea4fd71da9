package com.pg.service;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public interface Office365UploadService {

  /**
   * Works on the token element, while uploadFileToODB takes a raw accessToken string alongside the
   * element.
   */
  public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement);

  public long getThreadSize(String userName);

  public int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String folderName, String deviceUUID);

  public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement tokenElement, String folderName,
      String oneDriveFileID, String sourcePath);

  public String uploadFileToODB(String accessToken, PciAuthorizationTokenElement tokenElement,
      File file, String folderName, String systemName, String sourcePath, String fileName,
      FileStatusElement statusElement);


  /**
   * Declares the same checked exceptions as the CloudSupportService variant. policyName is the
   * caller's own StringBuilder.
   */
  public String checkOdbFolders(PciAuthorizationTokenElement tokenElement, String folderName,
		  Map<String, Long> folderSize,StringBuilder policyName)throws ClientProtocolException, IOException;
}
