/*
 * Declares a single OneDrive download that returns a BufferedInputStream.
 */
package com.pg.service;

import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;

/**
 * Because there is only one abstract method, a lambda can serve as an implementation.
 */
@FunctionalInterface
public interface Office365DownloadService {

  public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement tokenElement, String fileName, ChunkFile chunkFile, String deviceUUID);

}
