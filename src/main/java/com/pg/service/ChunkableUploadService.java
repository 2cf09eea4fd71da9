package com.pg.service;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;

import java.io.InputStream;
import java.util.Map;

/**
 * Writes the incoming file streams as chunk files where the upload jobs pick them up.
 */
public interface ChunkableUploadService {

	/**
	 * Writes the stream as chunk file chunkFileElement.getFileName() into the temp chunk path of the
	 * device (the controllers then move it into the batch folder) and sets the element's md5checksum
	 * to the md5 of what was written.
	 */
	void uploadChunkableFileToBackUp(String cloudName, InputStream inputStream, ChunkFileElement chunkFileElement,
			String osType, boolean isSync, String indexPath, String batchId);

	/**
	 * Writes the stream as sync chunk file chunkFileElement.getFileName() into the sync upload path
	 * of the device (and batch, when given). Returns the name of the next chunk of
	 * chunkFileElement.getFileChunks() still missing, or "-1" once all of them are in.
	 */
	String uploadChunkableFileForSync(BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement chunkFileElement, String indexPath, String batchId);

	/**
	 * Cuts the portal file into chunk files in the sync upload path of the device, sets the
	 * element's md5checksum to the md5 of the whole file and returns piece number to chunk file
	 * name, in file order.
	 */
	Map<String, String> uploadChunkableFileForSyncPortal(String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement chunkFileElement, boolean isSync, String indexPath,
			String fileTmpPath);

	/**
	 * Stops the portal upload of that file while it is being cut and discards its chunk files.
	 * False when no such upload is in progress.
	 */
	boolean cancelSyncFileUpload(String cloudName, BluKryptElement bluKryptElement, ChunkFileElement chunkFileElement,
			String indexPath);
}
