/*
 * Receives chunk uploads from agents and from the portal and writes them under local folders.
 * Agent chunks go to a per-device temp folder (backup) or to a per-device, per-batch sync folder,
 * each through a ".part" file, and the md5 of the written bytes is recorded; the sync path also
 * reports which listed chunk is still missing. Portal uploads are cut here into 4 MiB pieces named
 * by number and md5. A shared map flags each running cut, so cancelSyncFileUpload, called from
 * another thread, can stop it between pieces.
 */
package com.pg.service.impl;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ChunkableUploadService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Chunk files are stored as received: the agents say themselves whether they compressed them
 * (header isCompressed, recorded on the FileInfo), and restore gunzips only those.
 */
@Service("ChunkableUploadService")
public class ChunkableUploadServiceImpl implements ChunkableUploadService {

	private static Logger logger = LoggerFactory.getLogger(ChunkableUploadServiceImpl.class);

	/**
	 * Returned by uploadChunkableFileForSync once every chunk the element lists is on disk.
	 */
	private static final String NO_NEXT_CHUNK = "-1";
	/**
	 * 4 × 1024 × 1024 = 4,194,304 bytes; it is also the read buffer size, so each portal piece is
	 * one buffer's worth.
	 */
	private static final int PORTAL_CHUNK_SIZE = 4 * 1024 * 1024;

	/** Portal uploads being cut, by file; true once cancelled. */
	private final Map<String, Boolean> portalUploads = new ConcurrentHashMap<String, Boolean>();

	/**
	 * The chunk is stored under the temp chunk path with the device UUID appended, named by the
	 * agent's chunk name; the md5 of the bytes actually written replaces the element's
	 * md5checksum.
	 */
	@Override
	public void uploadChunkableFileToBackUp(String cloudName, InputStream inputStream, ChunkFileElement chunkFileElement,
			String osType, boolean isSync, String indexPath, String batchId) {
		// The name is checked before any byte is written, so a rejected name leaves nothing on
		// disk.
		File target = getTargetFile(PCHelperConstant.getMntTempChunkPath() + chunkFileElement.getDeviceUUID(),
				chunkFileElement.getFileName());
		chunkFileElement.setMd5checksum(write(inputStream, target));
		logger.debug(batchId + " chunk written " + target.getPath());
	}

	/**
	 * Returns the name of the next chunk the agent should send, or NO_NEXT_CHUNK.
	 */
	@Override
	public String uploadChunkableFileForSync(BluKryptElement bluKryptElement, InputStream inputStream,
			ChunkFileElement chunkFileElement, String indexPath, String batchId) {
		String chunkDir = getSyncChunkDir(bluKryptElement.getCloudName(), bluKryptElement.getDeviceUUID(), batchId);
		File target = getTargetFile(chunkDir, chunkFileElement.getFileName());
		write(inputStream, target);
		logger.debug("sync chunk written " + target.getPath());
		// A null list means no next chunk is asked for. Example: list [c1, c2, c3] with c1 and c3
		// on disk returns "c2"; the chunk just written is always on disk, so it is never returned.
		if (chunkFileElement.getFileChunks() != null) {
			for (String chunkName : chunkFileElement.getFileChunks()) {
				if (!new File(chunkDir, chunkName).exists()) {
					return chunkName;
				}
			}
		}
		return NO_NEXT_CHUNK;
	}

	/**
	 * Returns the pieces in order, keyed "1", "2", and so on, with each piece's file name as the
	 * value; the whole file's md5 goes on the element.
	 */
	@Override
	public Map<String, String> uploadChunkableFileForSyncPortal(String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement chunkFileElement, boolean isSync, String indexPath,
			String fileTmpPath) {
		// A null batchId puts portal pieces straight under the device's chunk folder, with no
		// batch level.
		String chunkDir = getSyncChunkDir(cloudName, bluKryptElement.getDeviceUUID(), null);
		new File(chunkDir).mkdirs();
		String key = getPortalKey(bluKryptElement);
		// The key is registered before the first read, so a cancel that arrives earlier finds no
		// key and returns false.
		portalUploads.put(key, Boolean.FALSE);
		Map<String, String> pieces = new LinkedHashMap<String, String>();
		MessageDigest fileDigest = DigestUtils.getMd5Digest();
		byte[] buffer = new byte[PORTAL_CHUNK_SIZE];
		try {
			// IOUtils.read fills the buffer until it is full or the stream ends, and returns 0 at
			// the end. Every piece but the last is therefore 4 MiB: a 9 MiB stream gives pieces of
			// 4, 4 and 1 MiB, and an 8 MiB stream gives exactly two.
			int number = 1;
			int read;
			// an empty file still gets one (empty) piece
			while ((read = IOUtils.read(inputStream, buffer)) > 0 || number == 1) {
				// Cancellation is polled once per piece, before the piece is written; a cancel
				// pulls back every piece recorded so far.
				checkCancelled(key, chunkDir, pieces);
				// fileDigest sees every piece in order, so it ends as the md5 of the whole stream.
				fileDigest.update(buffer, 0, read);
				MessageDigest pieceDigest = DigestUtils.getMd5Digest();
				pieceDigest.update(buffer, 0, read);
				// For example, "part0001." followed by the piece's 32-hex-digit md5. %04d pads to
				// four digits, and numbers past 9999 simply grow wider.
				String name = String.format("part%04d.%s", number, Hex.encodeHexString(pieceDigest.digest()));
				try (OutputStream out = Files.newOutputStream(new File(chunkDir, name).toPath())) {
					out.write(buffer, 0, read);
				}
				// A piece is recorded only after its file is closed.
				pieces.put(String.valueOf(number), name);
				number++;
			}
			// This catches a cancel that arrived while the last piece was being written.
			checkCancelled(key, chunkDir, pieces);
		} catch (IOException e) {
			// Pieces already recorded are removed before the error is reported with status 500.
			deletePieces(chunkDir, pieces);
			throw new ParacloudBackupException("Unable to cut " + fileTmpPath + " : " + e.getMessage(), 500);
		} finally {
			// Runs on success, failure and cancel alike, so a cancel sent afterwards returns
			// false.
			portalUploads.remove(key);
		}
		// Reached only when the cut completed and was not cancelled.
		chunkFileElement.setMd5checksum(Hex.encodeHexString(fileDigest.digest()));
		return pieces;
	}

	@Override
	public boolean cancelSyncFileUpload(String cloudName, BluKryptElement bluKryptElement,
			ChunkFileElement chunkFileElement, String indexPath) {
		// replace writes only when the key is present, so this returns true only while a cut with
		// that key is running.
		return portalUploads.replace(getPortalKey(bluKryptElement), Boolean.TRUE) != null;
	}

	private void checkCancelled(String key, String chunkDir, Map<String, String> pieces) {
		// Only an explicit TRUE counts; a missing key reads as not cancelled.
		if (Boolean.TRUE.equals(portalUploads.get(key))) {
			deletePieces(chunkDir, pieces);
			throw new ParacloudBackupException("Upload cancelled " + key, 500);
		}
	}

	private void deletePieces(String chunkDir, Map<String, String> pieces) {
		for (String name : pieces.values()) {
			new File(chunkDir, name).delete();
		}
	}

	/**
	 * The same user uploading the same path and name gets the same key, so those uploads share one
	 * cancel flag.
	 */
	private static String getPortalKey(BluKryptElement bluKryptElement) {
		return bluKryptElement.getUserName() + "|" + bluKryptElement.getFileCompletePath() + "|"
				+ bluKryptElement.getFileName();
	}

	/**
	 * Where SyncCloudUploadServiceImpl reads the chunks of a queued sync file.
	 */
	private static String getSyncChunkDir(String cloudName, String deviceUUID, String batchId) {
		// Plain concatenation: device "d1" with batch "b7" gives the sync upload path, then "d1",
		// the separator, "b7", the separator and "chunk".
		String path = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + deviceUUID;
		// A null or empty batchId drops the batch level.
		if (!StringUtils.isEmpty(batchId)) {
			path = path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		}
		return path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
	}

	/**
	 * The chunk name comes from the request, so it must name a file directly inside dir.
	 */
	private static File getTargetFile(String dir, String chunkName) {
		// Canonical paths resolve ".." and symbolic links, so "../x" and "sub/x" both fail the
		// parent check and are rejected with 400.
		File folder = new File(dir);
		try {
			if (StringUtils.isEmpty(chunkName)
					|| !new File(folder, chunkName).getCanonicalFile().getParentFile().equals(folder.getCanonicalFile())) {
				throw new ParacloudBackupException("Invalid chunk name: " + chunkName, 400);
			}
		} catch (IOException e) {
			// If the canonical form cannot be computed, the request is also rejected with 400.
			throw new ParacloudBackupException("Invalid chunk name: " + chunkName, 400);
		}
		// Folders are created only after the name has passed the check.
		folder.mkdirs();
		return new File(folder, chunkName);
	}

	/**
	 * Copies the stream into target (through a ".part" file, so a broken transfer leaves no chunk)
	 * and returns the md5 of the bytes.
	 */
	private static String write(InputStream inputStream, File target) {
		// The ".part" sibling sits in the same folder, so the move below stays within one
		// directory.
		File partFile = new File(target.getPath() + ".part");
		MessageDigest digest = DigestUtils.getMd5Digest();
		try {
			try (OutputStream out = Files.newOutputStream(partFile.toPath())) {
				byte[] buffer = new byte[8192];
				int read;
				// The stream is read to its end but never closed here.
				while ((read = inputStream.read(buffer)) != -1) {
					digest.update(buffer, 0, read);
					out.write(buffer, 0, read);
				}
			}
			// REPLACE_EXISTING lets a resent chunk overwrite the earlier copy instead of failing.
			Files.move(partFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// Only the ".part" file is removed; a chunk already in place from an earlier upload
			// stays.
			partFile.delete();
			throw new ParacloudBackupException("Unable to write chunk " + target.getPath() + " : " + e.getMessage(), 500);
		}
		// Lowercase hex, 32 characters.
		return Hex.encodeHexString(digest.digest());
	}
}
