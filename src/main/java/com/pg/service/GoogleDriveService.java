/*
 * Declares Google Drive file operations that take a PciAuthorizationTokenElement. Upload returns a
 * String, and download and delete address a file by driveFileID.
 */
package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;
import java.io.File;

public interface GoogleDriveService {

  public String uploadFileToGD(String accessToken, PciAuthorizationTokenElement tokenElement,
      File encryptedFile, String cloudStoragePath);

  public int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String cloudStoragePath);

  /**
   * Download and delete both take the isGDServiceAcctEnabled flag, while upload and count do not.
   */
  public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement tokenElement, String driveFileID, boolean isGDServiceAcctEnabled);

  public boolean deleteFromGD(PciAuthorizationTokenElement tokenElement, String driveFileID,
      boolean isGDServiceAcctEnabled);
}
