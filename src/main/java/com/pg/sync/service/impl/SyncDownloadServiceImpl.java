/*
 * Streams stored files back to portal users and restore targets, either to an HTTP response, into
 * a zip on disk or into a destination folder. Public entry points resolve a sync revision through
 * writeRevision, which reads it chunk by chunk from the clouds through writeFromCloud or, when the
 * file has not been pushed yet, from this gateway's sync upload folder through writeFromGateway.
 * For each cloud chunk, writeFromCloud looks up its ChunkDetail, downloads it into a per-call
 * temporary folder, decrypts it when encryption is enabled, and passes it to copy, which gunzips
 * compressed files. Salt keys come from the key stored for the chunk's upload time, with the
 * product type's general key as fallback.
 */
package com.pg.sync.service.impl;

import com.zallavia.pcbd.dao.EncryptionKeyDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.FileStatusElement;
import com.pg.element.RestoreElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.CloudSupportService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncDownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Gives files back to the portal: each chunk is fetched through CloudSupportService, decrypted
 * (when encryption is on), gunzipped when the file was sent compressed, and written to the
 * response or into a zip. Sync files not yet pushed are read from this gateway's sync upload path.
 */
@Service
public class SyncDownloadServiceImpl implements SyncDownloadService {

	private static Logger logger = LoggerFactory.getLogger(SyncDownloadServiceImpl.class);

	/** The key user SyncCloudUploadServiceImpl encrypts sync chunks with. */
	private static final String SYNC_UNIQUE_KEY = "SYNC_UNIQUE_KEY_PLACEHOLDER";
	/**
	 * Product type names passed to the key lookups in getSaltKey and to the general key fallback.
	 */
	private static final String SYNC = "sync";
	private static final String BACKUP = "backup";

	@Autowired
	private CloudSupportService cloudSupportService;

	@Autowired
	private FileEncryptionService fileEncryptionService;

	@Autowired
	private UtilService utilService;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private EncryptionKeyDao encryptionKeyDao;

	@Autowired
	private FileRevisionDao fileRevisionDao;

	@Autowired
	private FileDao fileDao;

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Callers pass (cloud, cloud name, user, file, chunk name list, salt key or null, response,
	 * true, isSync). False when a chunk is not in the cloud.
	 */
	@Override
	public boolean downloadFileFromCloudForPortal(Cloud cloud, String cloudName, String userName, BackupFile backupFile,
			List<String> chunkNames, String saltKey, HttpServletResponse response, boolean isMultiple, boolean isSync) {
		// A file with no chunk list has nothing to fetch, so the response is left untouched and
		// false is returned.
		if (backupFile == null || CollectionUtils.isEmpty(backupFile.getChunkFiles())) {
			return false;
		}
		try {
			// Names of chunks written so far are appended to the caller's chunkNames, so after a
			// false result that list tells how far the stream got.
			boolean written = writeFromCloud(cloud, userName, backupFile, isSync, saltKey, response.getOutputStream(),
					chunkNames);
			// Flushed only after all chunks are written; a failed write surfaces as a 500
			// ParacloudBackupException instead.
			response.getOutputStream().flush();
			return written;
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to send " + backupFile.getFileName() + " : " + e.getMessage(), 500);
		}
	}

	/**
	 * Callers pass (cloud, file or folder name, its parent path, sync revision id, user, response).
	 * With a revision id the zip holds that revision, otherwise the latest revision of every file
	 * under the folder. The zip's path goes into response header "filePath".
	 */
	@Override
	public DownloadTO downloadZipSyncFileForPortal(Cloud cloud, String fileName, String filePath, String syncRevisionId,
			String userName, HttpServletResponse response) {
		// With no file name the revision id names both the zip entry and the zip file, so a zip
		// built from a revision alone is called "<revisionId>.zip".
		String name = StringUtils.defaultIfEmpty(fileName, syncRevisionId);
		Map<String, String> entries = new LinkedHashMap<String, String>();
		if (!StringUtils.isEmpty(syncRevisionId)) {
			entries.put(name, syncRevisionId);
		} else {
			// A folder download collects one entry per file under filePath/name, so the zip keeps
			// the folder tree relative to filePath.
			entries.putAll(getLatestRevisionsUnder(userName, filePath, name));
		}
		// The zip lands under the sync upload path in "zip/<user>/<name>.zip"; a later download
		// with the same name and user overwrites it.
		File zipFile = new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloud.getCloudName()) + "zip"
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + userName + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ name + ".zip");
		// Creates the per-user zip folder on first use, since FileOutputStream does not create
		// parents.
		zipFile.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				// A revision found nowhere leaves an empty entry in the zip and is only logged. A
				// cloud file with a missing chunk throws from writeRevision and aborts the whole
				// zip.
				if (writeRevision(cloud, userName, entry.getValue(), zip) == null) {
					logger.error("Sync revision not found " + entry.getValue());
				}
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to zip " + name + " : " + e.getMessage(), 500);
		}
		DownloadTO downloadTO = new DownloadTO("");
		downloadTO.setSize(zipFile.length());
		downloadTO.setPath(zipFile.getPath());
		// The zip stays on disk after this returns; the caller gets its location from this header
		// and from the DownloadTO.
		response.setHeader("filePath", zipFile.getPath());
		return downloadTO;
	}

	/**
	 * Sends the sync revision restoreElement.getBackupId() to the response.
	 */
	@Override
	public void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName,
			HttpServletResponse response, int threadCount, long totalsize, long restoredSize,
			Map<String, Long> restoredMap, List<FileElement> chunkList) {
		try {
			// The rest of the restore parameters are not used; only the backup id is resolved, as
			// a sync revision id.
			writeRevision(cloud, userName, restoreElement.getBackupId(), response.getOutputStream());
			response.getOutputStream().flush();
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to restore " + restoreElement.getBackupId() + " : " + e.getMessage(), 500);
		}
	}

	/**
	 * Writes the sync revision into destFolder under its file name.
	 */
	@Override
	public DownloadTO restoreFile(Cloud cloud, String cloudName, String userName, String backupDate, String revision,
			String destFolder, String preserveHierarchy, String machineName, String location, boolean restoreAll) {
		DownloadTO downloadTO = new DownloadTO("");
		new File(destFolder).mkdirs();
		// Content is first written to a file named after the revision id, because the real file
		// name is known only after writeRevision finds the revision.
		File target = new File(destFolder, revision);
		String name;
		try (OutputStream out = new FileOutputStream(target)) {
			name = writeRevision(cloud, userName, revision, out);
		} catch (IOException e) {
			// Removes the partial file so a failed restore leaves nothing behind in destFolder.
			target.delete();
			throw new ParacloudBackupException("Unable to restore " + revision + " : " + e.getMessage(), 500);
		}
		// Null means the revision is neither in the clouds nor on this gateway; the temporary file
		// is removed and a DownloadTO without path or size is returned.
		if (name == null) {
			target.delete();
			return downloadTO;
		}
		// Renamed to the stored file name, e.g. destFolder/5f1a… becomes destFolder/report.pdf.
		File restored = new File(destFolder, name);
		target.renameTo(restored);
		downloadTO.setPath(restored.getPath());
		downloadTO.setSize(restored.length());
		return downloadTO;
	}

	/**
	 * Sends the sync revision fileId to the response.
	 */
	@Override
	public DownloadTO restoreFileForPortal(Cloud cloud, String empId, String userName, String fileId,
			String parentFolderId, String destFolder, String preserveHierarchy, String resourceType, String folderId,
			boolean restoreAll, HttpServletResponse response, String restoreParam) {
		DownloadTO downloadTO = new DownloadTO("");
		try {
			// Counts the bytes passing to the response, so the returned size is what was sent,
			// after decryption and gunzip.
			CountingOutputStream out = new CountingOutputStream(response.getOutputStream());
			writeRevision(cloud, userName, fileId, out);
			out.flush();
			downloadTO.setSize(out.getByteCount());
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to send " + fileId + " : " + e.getMessage(), 500);
		}
		return downloadTO;
	}

	/**
	 * Sends a sync file still queued on this gateway to the response.
	 */
	@Override
	public void downloadFileFromPGForPortal(String fileId, HttpServletResponse response, FileInfo fileInfo,
			String destFolder) {
		try {
			// Queued sync chunks are looked up under the upload path of the cloud with id 1, not a
			// cloud chosen by the caller.
			writeFromGateway(utilService.getCloud(1).getCloudName(), fileInfo, response.getOutputStream());
			response.getOutputStream().flush();
		} catch (IOException e) {
			throw new ParacloudBackupException("Unable to send " + fileId + " : " + e.getMessage(), 500);
		}
	}

	/**
	 * Zip entry name to latest revision id of each file (not folder) of the user under the folder
	 * parentPath/folderName; entry names start with folderName.
	 */
	private Map<String, String> getLatestRevisionsUnder(String userName, String parentPath, String folderName) {
		// Example: parentPath "docs" and folderName "work" give folder "docs/work" and
		// parentLength 5, the length of "docs" plus its separator.
		String folder = StringUtils.isEmpty(parentPath) ? folderName
				: parentPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + folderName;
		int parentLength = StringUtils.isEmpty(parentPath) ? 0 : parentPath.length() + 1;
		// The quoted folder followed by an optional "/…" matches "docs/work" and "docs/work/a" but
		// not "docs/workshop".
		Query query = new Query(Criteria.where("userName").is(userName)
				.and("devicePath").regex("^" + Pattern.quote(folder) + "(/.*)?$"));
		Map<String, String> entries = new LinkedHashMap<String, String>();
		// read as plain documents: ConsolidatedImage exposes no path getters
		for (Document image : mongoTemplate.find(query, Document.class, mongoTemplate.getCollectionName(ConsolidatedImage.class))) {
			// Folder records have no revision of their own and would yield empty zip entries, so
			// they are skipped.
			if (Boolean.TRUE.equals(image.getBoolean("folder"))) {
				continue;
			}
			// Only each file's latest revision goes into the zip; a file with no revision gets no
			// entry.
			FileRevision revision = fileRevisionDao.getLatestRevision(1, userName, image.getObjectId("_id"));
			if (revision != null) {
				// Strips the parent prefix and appends the file name: devicePath "docs/work/a"
				// with file "b.txt" becomes entry "work/a/b.txt".
				entries.put(image.getString("devicePath").substring(parentLength) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ image.getString("fileName"), revision.getId().toString());
			}
		}
		return entries;
	}

	/**
	 * Writes the sync revision, from the clouds once pushed, else from this gateway. Returns its
	 * file name, or null when neither has it.
	 */
	private String writeRevision(Cloud cloud, String userName, String revisionId, OutputStream out) throws IOException {
		// The cloud record is tried first, because a file whose chunks were pushed may also still
		// be listed on the gateway.
		BackupFile backupFile = utilService.getSyncFile(1, cloud.getCloudName(), userName, revisionId);
		if (backupFile != null && !CollectionUtils.isEmpty(backupFile.getChunkFiles())) {
			// Sync chunks are always decrypted with the stored keys here (null salt key), and the
			// names of written chunks are discarded.
			if (!writeFromCloud(cloud, userName, backupFile, true, null, out, new ArrayList<String>())) {
				throw new ParacloudBackupException("Sync file not in the cloud " + revisionId, 404);
			}
			return backupFile.getFileName();
		}
		// Fallback for revisions not yet pushed: the gateway's own record of the queued file.
		FileInfo fileInfo = fileDao.getFileFromPG("", cloud.getCloudName(), revisionId, true);
		if (fileInfo == null) {
			return null;
		}
		writeFromGateway(cloud.getCloudName(), fileInfo, out);
		return fileInfo.getFileName();
	}

	private void writeFromGateway(String cloudName, FileInfo fileInfo, OutputStream out) throws IOException {
		// Queued chunks sit under <sync upload path><device UUID>[/<batch id>]/chunk, the batch
		// folder being present only when the file has a batch id.
		String chunkDir = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileInfo.getDeviceUUID();
		if (!StringUtils.isEmpty(fileInfo.getBatchId())) {
			chunkDir = chunkDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileInfo.getBatchId();
		}
		chunkDir = chunkDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
		// Chunks are written in the order the file record lists them, without sorting, unlike
		// writeFromCloud.
		for (String chunkName : fileInfo.getChunkFiles()) {
			copy(new FileInputStream(new File(chunkDir, chunkName)), fileInfo.isCompressed(), out);
		}
	}

	/**
	 * Writes the file's chunks in name order. A chunk is fetched under the name and from the place
	 * its ChunkDetail records (the copy a deduplicated chunk points to). False when one is missing.
	 */
	private boolean writeFromCloud(Cloud cloud, String userName, BackupFile backupFile, boolean isSync, String saltKey,
			OutputStream out, List<String> chunkNames) throws IOException {
		// The dedup setting comes from the user's sync or backup policy and narrows the
		// ChunkDetail lookup; it is null when user or policy is unknown.
		String dedupVal = getDedupValue(userName, isSync);
		List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>(backupFile.getChunkFiles());
		// Sorted on a copy so the BackupFile's own list keeps its order; chunks are concatenated
		// in string order of their file names.
		Collections.sort(chunkFiles, Comparator.comparing(ChunkFile::getFileName));
		// A random UUID folder per call keeps concurrent downloads from overwriting each other's
		// temporary chunk files.
		File workDir = new File(PCHelperConstant.getMntTempChunkPath() + "download" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ UUID.randomUUID());
		workDir.mkdirs();
		try {
			for (ChunkFile chunkFile : chunkFiles) {
				ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(),
						dedupVal, userName, false, false);
				// When the first lookup finds nothing, a second is made that differs only in its
				// last argument.
				if (chunkDetail == null) {
					chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(),
							dedupVal, userName, false, true);
				}
				// A copy of the chunk is handed to the cloud call so a storage path from
				// ChunkDetail can be set without changing the file's own chunk.
				ChunkFile pgChunkFile = new ChunkFile();
				BeanUtils.copyProperties(chunkFile, pgChunkFile);
				String cloudChunkName = chunkFile.getFileName();
				String ownerName = userName;
				// Without a ChunkDetail, sync chunks use an empty container and backup chunks a
				// container named after the lower-cased user.
				String containerName = isSync ? "" : StringUtils.defaultString(StringUtils.lowerCase(userName));
				boolean isSyncChunk = isSync;
				if (chunkDetail != null) {
					cloudChunkName = StringUtils.defaultIfEmpty(chunkDetail.getCloudChunkName(), cloudChunkName);
					ownerName = StringUtils.defaultIfEmpty(chunkDetail.getUserName(), userName);
					containerName = StringUtils.defaultString(chunkDetail.getContainerName());
					// A deduplicated chunk may belong to a backup while the file is a sync file,
					// or the reverse, so the product type of the stored copy decides which keys
					// decrypt it.
					isSyncChunk = "SYNC".equalsIgnoreCase(chunkDetail.getProductType());
					if (!StringUtils.isEmpty(chunkDetail.getCloudStoragePath())) {
						pgChunkFile.setCloudStoragePath(chunkDetail.getCloudStoragePath());
					}
				}
				BufferedInputStream inputStream = cloudSupportService.downloadFile(cloud, workDir.getPath(), cloudChunkName,
						ownerName, backupFile.getDeviceUUID(), containerName, pgChunkFile, isSync, backupFile,
						new FileStatusElement(), ownerName, chunkDetail);
				// A missing chunk ends the whole file with false; chunks already written stay in
				// the output.
				if (inputStream == null) {
					logger.error("Chunk not in the cloud " + cloudChunkName);
					return false;
				}
				InputStream plain = inputStream;
				// The property is read on every chunk and must equal "true" exactly; any other
				// value sends the downloaded bytes on unchanged.
				if ("true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) {
					File decrypted = decrypt(inputStream, workDir, chunkFile, ownerName, isSyncChunk, saltKey);
					plain = new FileInputStream(decrypted);
				}
				// Compression is a property of the whole file, so each chunk is gunzipped on its
				// own.
				copy(plain, backupFile.isCompressed(), out);
				chunkNames.add(chunkFile.getFileName());
			}
			return true;
		} finally {
			// Runs on success, failure and early return, so downloaded and decrypted chunk copies
			// never outlive the call.
			FileUtils.deleteQuietly(workDir);
		}
	}

	/**
	 * Decrypts with the key of the chunk's upload time: sync chunks under the sync key user, backup
	 * chunks under their owner's name as stored, then in lower and upper case.
	 */
	private File decrypt(InputStream inputStream, File workDir, ChunkFile chunkFile, String ownerName, boolean isSyncChunk,
			String saltKey) throws IOException {
		// The cloud stream is saved to disk first so that each candidate user key can reread the
		// same encrypted bytes.
		File encrypted = new File(workDir, chunkFile.getFileName() + ".enc");
		FileUtils.copyInputStreamToFile(inputStream, encrypted);
		String productType = isSyncChunk ? SYNC : BACKUP;
		// A salt key passed in by the caller wins over the key stored for the chunk's upload time.
		String key = StringUtils.isEmpty(saltKey) ? getSaltKey(chunkFile.getUploadedTimeStamp(), productType) : saltKey;
		// The set drops duplicates while keeping order: owner "Ann" tries "Ann", "ann", "ANN",
		// while owner "ann" tries only "ann" and "ANN".
		List<String> userKeys = isSyncChunk ? Collections.singletonList(SYNC_UNIQUE_KEY)
				: new ArrayList<String>(new LinkedHashSet<String>(Arrays.asList(ownerName, StringUtils.lowerCase(ownerName),
						StringUtils.upperCase(ownerName))));
		File target = new File(workDir, chunkFile.getFileName());
		for (String userKey : userKeys) {
			File decrypted = fileEncryptionService.decrypt(key, userKey,
					new BufferedInputStream(new FileInputStream(encrypted)), target);
			// A null result is taken to mean the key did not fit, and the next user key is tried.
			if (decrypted != null) {
				encrypted.delete();
				return decrypted;
			}
		}
		// Reached only when every candidate user key failed.
		throw new ParacloudBackupException("Unable to decrypt " + chunkFile.getFileName(), 500);
	}

	/**
	 * Keys are looked up by upload time so chunks written before a key change still decrypt;
	 * without a stored salt key the product type's general key is used.
	 */
	private String getSaltKey(long uploadedTimeStamp, String productType) {
		EncryptionKey encryptionKey = encryptionKeyDao.getKeyForDecrypt(1, uploadedTimeStamp, productType);
		if (encryptionKey != null && !StringUtils.isEmpty(encryptionKey.getSaltKey())) {
			return encryptionKey.getSaltKey();
		}
		return utilService.getEncryptionKey(1, productType);
	}

	/**
	 * Sync downloads read the user's sync policy and backup downloads the backup policy.
	 */
	private String getDedupValue(String userName, boolean isSync) {
		User user = utilService.getUserInfoByName(1, userName);
		if (user == null) {
			return null;
		}
		if (isSync) {
			SyncPolicy syncPolicy = utilService.getSyncPolicy(1, user.getSyncPolicyName());
			return syncPolicy == null ? null : syncPolicy.getDedup();
		}
		BackupPolicy backupPolicy = utilService.getBackupPolicy(1, user.getPolicyName());
		return backupPolicy == null ? null : backupPolicy.getDedup();
	}

	/**
	 * Copies and closes in, gunzipping it when the file was sent compressed.
	 */
	private static void copy(InputStream in, boolean compressed, OutputStream out) throws IOException {
		// The finally also closes in when GZIPInputStream fails on its header, which the resource
		// block alone would not do because input was never assigned.
		try (InputStream input = compressed ? new GZIPInputStream(in) : in) {
			IOUtils.copy(input, out);
		} finally {
			in.close();
		}
	}

	/**
	 * Setters let collaborators be set directly in place of field injection.
	 */
	public void setCloudSupportService(CloudSupportService cloudSupportService) {
		this.cloudSupportService = cloudSupportService;
	}

	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setEncryptionKeyDao(EncryptionKeyDao encryptionKeyDao) {
		this.encryptionKeyDao = encryptionKeyDao;
	}

	public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
		this.fileRevisionDao = fileRevisionDao;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}
}
