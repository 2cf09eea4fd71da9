/*
 * Tests the portal download endpoints end to end. store() uploads a file as the backup or sync
 * agent does and can push it to the s3 folder beside the data folder. The tests then request
 * single files, or folders as zips, and compare the plain content. Files left unpushed stay on
 * this gateway, and one test relabels such a file as held by HttpsPeer, so the download must fetch
 * it over https from this same gateway. Folder zips are written to disk, named in the filePath
 * response header and removed through the delete endpoint.
 */
package com.pg.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

import com.pg.GatewayContext;
import com.pg.dao.FileDao;
import com.pg.job.CloudUploadJobTest;
import com.pg.domain.FileInfo;
import com.pg.listener.InitiateSettings;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.impl.SyncCloudUploadServiceImpl;

/**
 * Portal downloads. The single-file download of a file still held by a gateway goes
 * through that gateway's peer endpoints over https (HttpsPeer).
 */
class PortalDownloadTest {

	/**
	 * Every stored file and every request in these tests uses this device and user.
	 */
	private static final String DEVICE = "3f2a8c1e-5b7d-4e9a-9c1f-2d6b8e4a7c10";
	private static final String USER = "user1@example.com";

	@Test
	void portalDownloadGivesAPushedFileDecryptedWithItsChunksJoined() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		// Two chunks send store down the gzipped multi-part path, and push=true uploads both to
		// the cloud.
		String id = store(gateway, false, "/portal/one", "a b.txt", true, "hello ", "chunked download");

		MockHttpServletResponse response = gateway.perform(download(id, "/portal/one", "a b.txt", "false"));
		assertEquals(200, response.getStatus());
		assertEquals("hello chunked download", response.getContentAsString());
		// The filename* form percent-encodes UTF-8, so the space in "a b.txt" becomes %20.
		assertEquals("attachment; filename*=UTF-8''a%20b.txt", response.getHeader("Content-Disposition"));
		// Each download leaves one audit entry, keyed by the folder path plus "/" plus the file
		// name.
		assertEquals(1, gateway.db.getCollection("auditHistory").countDocuments(new Document("actionOnObject", "/portal/one/a b.txt")));
		// the S3 stand-in holds both chunks encrypted, not as the agent sent them (gzip)
		try (Stream<Path> blobs = Files.walk(new File(gateway.dataDir.getParentFile(), "s3").toPath())) {
			// Stored chunk files are matched by the suffix "." followed by the backup id.
			List<Path> chunks = blobs.filter(p -> p.getFileName().toString().endsWith("." + id)).collect(Collectors.toList());
			assertEquals(2, chunks.size());
			for (Path chunk : chunks) {
				byte[] stored = Files.readAllBytes(chunk);
				// A gzip stream always starts with 0x1f 0x8b, so a blob that begins otherwise is
				// not the agent's gzip part.
				assertFalse(stored[0] == (byte) 0x1f && stored[1] == (byte) 0x8b);
			}
		}
	}

	@Test
	void portalDownloadGivesAFileAGatewayStillHoldsThroughItsPeerEndpoints() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		// Starting the peer first makes its host:port known before the record is relabelled.
		String peer = HttpsPeer.gatewayName();
		stopJobs("true"); // the push job leaves the file with the gateway
		try {
			// eleven chunks: part10 and part11 come after part9
			String id = store(gateway, false, "/portal/held", "h.txt", false, "held ", "by ", "the ", "peer ", "in ", "parts ", "one ",
					"to ", "nine ", "and ", "on");
			// The backup record now names the peer as the gateway that holds the file.
			gateway.db.getCollection("backUpImage").updateOne(new Document("_id", new ObjectId(id)),
					new Document("$set", new Document("gatewayName", peer)));
			MockHttpServletRequest request = download(id, "/portal/held", "h.txt", "false");
			request.setParameter("gatewayName", peer);
			MockHttpServletResponse response = gateway.perform(request);
			assertEquals(200, response.getStatus());
			// The eleven chunks joined in upload order; a text sort of part names would put part10
			// and part11 before part2 and scramble this string.
			assertEquals("held by the peer in parts one to nine and on", response.getContentAsString());
		} finally {
			// Turns jobs back on so later tests see the push job run.
			stopJobs("false");
		}
	}

	@Test
	void unknownBackupIdAnswers449AndAMissingIsSyncAnswers400WithoutTheFile() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		String id = store(gateway, false, "/portal/two", "b.txt", true, "not to be served");

		// A well-formed id with no record gets the non-standard status 449.
		assertEquals(449, gateway.perform(download(new ObjectId().toString(), "/portal/two", "b.txt", "false")).getStatus());
		// With isSync null the parameter is left out entirely; the id is valid, so the 400 comes
		// from that alone.
		MockHttpServletResponse response = gateway.perform(download(id, "/portal/two", "b.txt", null));
		assertEquals(400, response.getStatus());
		// The refused request produces neither body bytes nor an audit entry.
		assertEquals(0, response.getContentAsByteArray().length);
		assertEquals(0, gateway.db.getCollection("auditHistory").countDocuments(new Document("actionOnObject", "/portal/two/b.txt")));
	}

	@Test
	void folderAsZipHoldsPushedAndGatewayHeldFilesThenTheZipIsDeleted() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		// One file is pushed to the cloud and one stays on this gateway in a subfolder, so the zip
		// must gather files from both places.
		store(gateway, false, "/portal/dir", "x.txt", true, "pushed file");
		store(gateway, false, "/portal/dir/sub", "y.txt", false, "held ", "file");
		// The folder record for /portal/dir is found by parent path and name, and its id is sent
		// as syncRevisionId; first() gives null if there is none, and the later getObjectId call
		// then throws.
		Document folder = gateway.db.getCollection("backUpImage").find(new Document("devicePath", "/portal").append("fileName", "dir")).first();

		MockHttpServletRequest request = folderAsZip("dir", "/portal");
		request.setParameter("syncRevisionId", folder.getObjectId("_id").toString());
		MockHttpServletResponse response = gateway.perform(request);
		assertEquals(200, response.getStatus());
		String zipPath = response.getHeader("filePath");
		// filesIn drops folder names, so y.txt from dir/sub is compared by its bare name.
		assertEquals(Map.of("x.txt", "pushed file", "y.txt", "held file"), filesIn(zipPath));

		MockHttpServletRequest delete = new MockHttpServletRequest("DELETE", "/cloud/cloud1/delete/zipFile/");
		delete.addHeader("filePath", zipPath);
		assertEquals(200, gateway.perform(delete).getStatus());
		assertFalse(new File(zipPath).exists());
		// Once the zip is gone, deleting the same path again gives 507.
		assertEquals(507, gateway.perform(delete).getStatus());

		// a file outside the gateway's upload folders is not deleted
		File other = new File(gateway.dataDir, "other.zip");
		Files.write(other.toPath(), "not a download".getBytes(UTF_8));
		MockHttpServletRequest outside = new MockHttpServletRequest("DELETE", "/cloud/cloud1/delete/zipFile/");
		outside.addHeader("filePath", other.getPath());
		// The delete is refused with 400 and the file stays on disk.
		assertEquals(400, gateway.perform(outside).getStatus());
		assertTrue(other.exists());
	}

	@Test
	void folderAsZipWithAFileWhoseStoredChunkIsDamagedAnswersAnErrorAndNoZip() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		// backUp uploads the file through the agent path, and awaitInS3 gives back the stored blob
		// as a File.
		Path blob = CloudUploadJobTest.awaitInS3(CloudUploadJobTest.backUp("/portal-damaged/dir", "d.txt", "damaged in the cloud".getBytes(UTF_8))).toPath();
		byte[] stored = Files.readAllBytes(blob);
		// Flips the lowest bit of the middle byte, so a byte 0x41 becomes 0x40 and the chunk no
		// longer reads back as it was stored.
		stored[stored.length / 2] ^= 1;
		Files.write(blob, stored);
		Document folder = gateway.db.getCollection("backUpImage").find(new Document("devicePath", "/portal-damaged").append("fileName", "dir")).first();

		MockHttpServletRequest request = folderAsZip("dir", "/portal-damaged");
		request.setParameter("syncRevisionId", folder.getObjectId("_id").toString());
		MockHttpServletResponse response = gateway.perform(request);
		// The failure comes back as 500 with no filePath header, so no zip path is handed out.
		assertEquals(500, response.getStatus());
		assertNull(response.getHeader("filePath"));
	}

	@Test
	void syncedFolderAsZipHoldsPushedAndGatewayHeldFiles() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		store(gateway, true, "/portal-sync/sdir", "s1.txt", true, "first synced");
		// s1 is pushed while s2 stays on the gateway, both uploaded as sync files.
		store(gateway, true, "/portal-sync/sdir/in", "s2.txt", false, "second synced");

		MockHttpServletRequest request = folderAsZip("sdir", "/portal-sync");
		// For synced folders isSync=true takes the place of syncRevisionId.
		request.setParameter("isSync", "true");
		MockHttpServletResponse response = gateway.perform(request);
		assertEquals(200, response.getStatus());
		assertEquals(Map.of("s1.txt", "first synced", "s2.txt", "second synced"), filesIn(response.getHeader("filePath")));

		MockHttpServletRequest delete = new MockHttpServletRequest("DELETE", "/cloud/cloud1/delete/zipFile/");
		// Removes the zip so it does not stay in the upload folder.
		delete.addHeader("filePath", response.getHeader("filePath"));
		assertEquals(200, gateway.perform(delete).getStatus());
	}

	/**
	 * Builds a portal single-file download GET. fileName and filePath are sent Base64-encoded,
	 * isSync is left out when null, and any parameter can be replaced afterwards with
	 * setParameter.
	 */
	static MockHttpServletRequest download(String backupId, String path, String name, String isSync) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/cloud/cloud1/portal/download/files/");
		request.addHeader("user-agent", "Firefox");
		if (isSync != null) {
			request.setParameter("isSync", isSync);
		}
		request.setParameter("backupID", backupId);
		request.setParameter("userName", USER);
		request.setParameter("loginUserName", USER);
		// This is the default holder; tests that need another gateway overwrite it.
		request.setParameter("gatewayName", "127.0.0.1:8080");
		request.setParameter("fileName", b64(name));
		request.setParameter("filePath", b64(path));
		return request;
	}

	/**
	 * Writes stopJobsEnabled into the PG1 component record as the string "true" or "false". It
	 * then has InitiateSettings reload the component properties so the running gateway sees the
	 * new value.
	 */
	private static void stopJobs(String value) throws Exception {
		GatewayContext gateway = GatewayContext.get();
		gateway.db.getCollection("components").updateOne(new Document("componentName", "PG1"),
				new Document("$set", new Document("componentsProperties.stopJobsEnabled", value)));
		gateway.root.getBean(InitiateSettings.class).initiateComponentProperty();
	}

	/**
	 * Builds a folder download GET with isFolder=true; the caller adds syncRevisionId or isSync.
	 */
	private static MockHttpServletRequest folderAsZip(String name, String path) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/cloud/cloud1/download/folderAsZip/");
		request.addHeader("user-agent", "Firefox");
		request.setParameter("userName", USER);
		request.setParameter("fileName", b64(name));
		request.setParameter("filePath", b64(path));
		request.setParameter("isFolder", "true");
		return request;
	}

	/** File name to content of the files (not folders) in the zip. */
	private static Map<String, String> filesIn(String zipPath) throws Exception {
		// Only the last path segment of each entry is kept, so two files with the same name in
		// different folders collide and the later one wins.
		Map<String, String> files = new HashMap<>();
		try (ZipFile zip = new ZipFile(zipPath)) {
			for (ZipEntry entry : zip.stream().filter(e -> !e.isDirectory()).collect(Collectors.toList())) {
				// Each entry's content is read in full and decoded as UTF-8.
				files.put(new File(entry.getName()).getName(), new String(zip.getInputStream(entry).readAllBytes(), UTF_8));
			}
		}
		return files;
	}

	/**
	 * Stores a file the way the agents do and, if push, pushes it to the S3 stand-in; returns its
	 * id. Backup: /upload/files/all, one part, or gzipped chunk parts and a chunk header part.
	 * Sync: /sync/upload/file/ (one chunk).
	 */
	private static String store(GatewayContext gateway, boolean sync, String path, String name, boolean push,
			String... chunks) throws Exception {
		// The whole plain content, so "hello " and "chunked download" give "hello chunked
		// download"; its md5 is sent as fileMD5.
		byte[] content = String.join("", chunks).getBytes(UTF_8);
		MockHttpServletRequest request;
		if (sync) {
			// A sync agent upload: one multipart file plus its metadata as request parameters.
			MockMultipartHttpServletRequest multipart = new MockMultipartHttpServletRequest();
			multipart.setRequestURI("/sync/upload/file/");
			multipart.addFile(new MockMultipartFile("file", name, null, content));
			for (String[] pair : new String[][] { { "cloudName", "cloud1" }, { "userName", USER }, { "deviceUUID", DEVICE },
					{ "gatewayName", "127.0.0.1:8080" }, { "file-name", name }, { "file-path", path },
					{ "file-size", String.valueOf(content.length) }, { "modified", "1700000000000" }, { "is-exists", "true" },
					{ "fileMD5", DigestUtils.md5Hex(content) } }) {
				multipart.setParameter(pair[0], pair[1]);
			}
			request = multipart;
		} else {
			// Each backup upload gets a fresh backupBatch record, and its id is cited in the part
			// headers.
			ObjectId batch = new ObjectId();
			gateway.db.getCollection("backupBatch").insertOne(new Document("_id", batch));
			// Agent part headers, one "name: value" per line, each line ended by CRLF.
			String common = "deviceUUID: " + DEVICE + "\r\nbackupBatchId: " + batch + "\r\nuserName: " + USER
					+ "\r\ncloudName: cloud1\r\ngatewayName: 127.0.0.1:8080\r\nfile-name: " + name + "\r\nfile-path: " + path
					+ "\r\nfile-size: " + content.length + "\r\nmodified: 1700000000000\r\nis-exists: true\r\nrestartId: 0\r\n";
			StringBuilder body = new StringBuilder();
			// A single chunk goes as one part carrying the whole content and its md5.
			if (chunks.length == 1) {
				body.append(GatewayContext.agentPart(common + "fileMD5: " + DigestUtils.md5Hex(content) + "\r\n", content));
			} else {
				byte[][] gzipped = new byte[chunks.length][];
				// Each chunk is gzipped on its own and marked isCompressed, while the md5 still
				// covers the joined, uncompressed text.
				for (int i = 0; i < chunks.length; i++) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
						gzip.write(chunks[i].getBytes(UTF_8));
					}
					gzipped[i] = out.toByteArray();
				}
				// The parts are appended in the order in which the returned map gives its values.
				GatewayContext.agentChunkedFile(common + "isCompressed: true\r\n", gzipped, DigestUtils.md5Hex(content)).values().forEach(body::append);
			}
			request = new MockHttpServletRequest("POST", "/upload/files/all");
			request.setContent(GatewayContext.agentStream(body.toString()));
		}
		// The upload must be accepted before the queue is searched.
		assertEquals(200, gateway.perform(request).getStatus());
		UtilService utilService = (UtilService) gateway.root.getBean("UtilServiceImpl");
		FileDao fileDao = gateway.root.getBean(FileDao.class);
		// Searches this cloud's upload queue (the sync or backup one) and takes the first entry
		// that matches both the path and the name.
		for (FileInfo fileInfo : sync ? fileDao.getFilesForSyncUpload("cloud1") : fileDao.getFilesForUpload("cloud1")) {
			if (path.equals(fileInfo.getFilePath()) && name.equals(fileInfo.getFileName())) {
				if (push) {
					// Pushing calls the upload service directly instead of waiting for the job,
					// and the call must report true.
					assertTrue(sync
							? gateway.root.getBean(SyncCloudUploadServiceImpl.class).uploadAllSyncFilesToCloud("cloud1",
									fileInfo, "127.0.0.1:8080", utilService.getCloud(1))
							: gateway.root.getBean(UploadService.class).uploadAllFilesToCloud("cloud1", fileInfo,
									utilService.getCloud(1), null));
				}
				return fileInfo.getId();
			}
		}
		// Reached when no queued entry matches the path and the name.
		throw new AssertionError(name + " not queued");
	}

	private static String b64(String text) {
		// Standard Base64, with padding, of the UTF-8 bytes, so "dir" becomes "ZGly".
		return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
	}
}
