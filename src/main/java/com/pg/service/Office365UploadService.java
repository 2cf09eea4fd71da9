/*
 * Declares token, count, upload, delete and folder-check operations for OneDrive, each taking a
 * PciAuthorizationTokenElement. getThreadSize is the exception and takes only a cloudName.
 * getAccessToken returns the same token type, so its result can be passed straight to the other
 * methods.
 */
package com.pg.service;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public interface Office365UploadService {

  public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement);

  public long getThreadSize(String cloudName);

  public int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String cloudStoragePath, String deviceUUID);

  public FileStatusElement deleteFileFromODB(PciAuthorizationTokenElement tokenElement, String fileName,
      String cloudStoragePath, String deviceUUID);

  /**
   * Takes an accessToken String as well as the token element, and five String parameters in all,
   * so their order must be kept by hand.
   */
  public String uploadFileToODB(String accessToken, PciAuthorizationTokenElement tokenElement,
      File encryptedFile, String cloudStoragePath, String deviceUUID, String gatewayName, String uploadingFileName,
      FileStatusElement fileStatusElement);


  /**
   * Declares the same checked exceptions as the CloudSupportService variant. response is the
   * caller's own StringBuilder.
   */
  public String checkOdbFolders(PciAuthorizationTokenElement tokenElement, String folderUrl,
		  Map<String, Long> foldersMap,StringBuilder response)throws ClientProtocolException, IOException;
}
