package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;
import java.io.File;

public interface GoogleDriveService {

  public String uploadFileToGD(String accessToken, PciAuthorizationTokenElement tokenElement,
      File file, String fileName);

  public int getCountOfFilesInFolder(PciAuthorizationTokenElement tokenElement, String folderName);

  /**
   * Files are addressed by driveFileID rather than by name, both here and in deleteFromGD.
   */
  public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement tokenElement, String driveFileID, boolean encryption);

  /**
   * The first parameter is named accessToken but is a token element, not a token string.
   */
  public boolean deleteFromGD(PciAuthorizationTokenElement accessToken, String driveFileID,
      boolean encryption);
}
