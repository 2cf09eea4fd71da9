/*
 * Drives the gateway's sync endpoints end to end through GatewayContext.perform with mock servlet
 * requests, then checks the effects in the gateway's MongoDB collections and in files under
 * dataDir. Devices send multipart forms, either a whole file or chunk by chunk, or a raw agent
 * stream of Base64 parts; the portal instead names a file on disk in headers. Queued records in
 * syncFileInfo are found by file name, and some tests then call SyncCloudUploadService themselves
 * to push a record to the cloud. All tests share one GatewayContext, so each uses its own file
 * names, and tests that change the cloud, component or user records restore them in finally
 * blocks.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.pg.GatewayContext;
import com.pg.dao.FileDao;
import com.pg.domain.FileInfo;
import com.pg.listener.InitiateSettings;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;

import stubs.CentralStandIn;

/**
 * Sync uploads from devices and the portal and the push of queued sync files, through the
 * gateway's own context against the stand-ins.
 */
class SyncUploadControllerTest {

	/**
	 * Every request in this class is sent as this user, and fileFields derives the token value
	 * from it.
	 */
	private static final String USER = "user1@example.com";
	/**
	 * Also the folder name under mnt/cloud1/sync-upload where device chunks are written.
	 */
	private static final String DEVICE = "3f2a8c1e-5b7d-4e9a-9c1f-2d6b8e4a7c10";
	/**
	 * Sent as gatewayName and passed again to the push in the tests that call the service
	 * directly.
	 */
	private static final String GATEWAY = "127.0.0.1:8080";

	/** A multipart/form-data request of the text fields and, when given, the part "file". */
	private static MockHttpServletRequest multipart(String uri, Map<String, String> fields, byte[] file) throws Exception {
		// Text fields go in first; the binary part is added only for a non-null file, so a request
		// can carry values alone.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		fields.forEach(builder::addTextBody);
		if (file != null) {
			// The part name "file" is what the endpoints read; the file name "blob" is fixed and
			// has no bearing on the stored name, which comes from the file-name field.
			builder.addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, "blob");
		}
		HttpEntity entity = builder.build();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The built entity is written out in full so its bytes can be set as the mock request's
		// body.
		entity.writeTo(body);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		// The entity's content type carries the multipart boundary, which the server needs to
		// split the body into parts.
		request.setContentType(entity.getContentType().getValue());
		request.setContent(body.toByteArray());
		return request;
	}

	/** The BluKrypt values of a device's file. */
	private static Map<String, String> fileFields(String user, String name, byte[] content) {
		// Copied into a HashMap because Map.of is immutable and callers add or overwrite keys such
		// as fileName and fileChunkNames; file-size and fileMD5 are computed from the given bytes
		// so they match what is sent, while modified is a fixed time.
		Map<String, String> fields = new HashMap<>(Map.of("cloudName", "cloud1", "userName", user, "gatewayName", GATEWAY,
				"deviceUUID", DEVICE, "file-name", name, "file-path", "/docs/sync", "file-size",
				String.valueOf(content.length), "fileMD5", DigestUtils.md5Hex(content), "modified", "1700000000000"));
		fields.put("token", "token-" + user);
		return fields;
	}

	private static Document queued(GatewayContext gateway, String fileName) {
		// Returns the first syncFileInfo record with that file name, or null when none, which
		// tests use to prove that nothing was queued.
		return gateway.db.getCollection("syncFileInfo").find(Filters.eq("fileName", fileName)).first();
	}

	private static String uploadOne(GatewayContext gateway, String name, byte[] content) throws Exception {
		// Uploads a whole file in one request, requires status 200 and returns the queued record's
		// _id as a string; tests use it as the revision id for fileRevision and FileDao lookups.
		assertEquals(200, gateway.perform(multipart("/sync/upload/file/", fileFields(USER, name, content), content)).getStatus());
		return queued(gateway, name).get("_id").toString();
	}

	@Test
	void deviceUploadsOneFileThatIsChunkedQueuedAndIndexed() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		byte[] content = "one sync file".getBytes(StandardCharsets.UTF_8);
		String revisionId = uploadOne(gateway, "single-sync.txt", content);

		// The revision record shares its _id with the queued sync record.
		assertNotNull(gateway.db.getCollection("fileRevision").find(Filters.eq("_id", new ObjectId(revisionId))).first());
		assertNotNull(gateway.db.getCollection("searchIndex").find(Filters.eq("fileName", "single-sync.txt")).first());
		// A single-chunk upload stores its one chunk under the device's chunk folder, named by the
		// MD5 of the whole content.
		assertTrue(new File(gateway.dataDir, "mnt/cloud1/sync-upload/" + DEVICE + "/chunk/" + DigestUtils.md5Hex(content)).isFile());
	}

	@Test
	void queuedSyncFileIsPushedEncryptedToTheCloud() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		byte[] content = "sync file for the cloud".getBytes(StandardCharsets.UTF_8);
		String revisionId = uploadOne(gateway, "pushed-sync.txt", content);
		// The flag true makes getFileFromPG find the sync record, as DaoRulesTest shows; with
		// false it returns null for a sync record.
		FileInfo fileInfo = gateway.root.getBean(FileDao.class).getFileFromPG(USER, "cloud1", revisionId, true);

		assertTrue(gateway.root.getBean("syncCloudUploadService", SyncCloudUploadService.class)
				.uploadAllSyncFilesToCloud("cloud1", fileInfo, GATEWAY, gateway.root.getBean(UtilService.class).getCloud(1)));
		List<Path> stored;
		// Objects pushed to the cloud land under an s3 folder beside dataDir; the one for this
		// file has a name ending in "." plus the revision id.
		try (Stream<Path> files = Files.walk(new File(gateway.dataDir.getParentFile(), "s3").toPath())) {
			stored = files.filter(f -> f.toString().endsWith("." + revisionId)).collect(Collectors.toList());
		}
		assertEquals(1, stored.size());
		// ISO-8859-1 maps every byte to one character, so any stored bytes can be read as a
		// string; the plain text not being found shows the object is not stored in clear.
		assertFalse(Files.readString(stored.get(0), StandardCharsets.ISO_8859_1).contains("sync file for the cloud"));
		// After the push the revision's storagePlace reads "ES".
		assertEquals("ES", gateway.db.getCollection("fileRevision").find(Filters.eq("_id", new ObjectId(revisionId)))
				.first().getString("storagePlace"));
	}

	@Test
	void deviceSendsAFileChunkByChunk() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		byte[] content = "first chunk|second chunk".getBytes(StandardCharsets.UTF_8);
		// fileChunkNames lists every chunk in order; each request then names its own chunk in
		// fileName and carries only that chunk's bytes.
		Map<String, String> fields = fileFields(USER, "chunked-sync.txt", content);
		fields.putAll(Map.of("fileChunkNames", "chunked-a,chunked-b", "originalFileName", "chunked-sync.txt",
				"fileCompletePath", "/docs/sync"));

		fields.put("fileName", "chunked-a");
		MockHttpServletResponse first = gateway.perform(multipart("/sync/upload/file/chunks/", fields, "first chunk|".getBytes()));
		// After the first chunk the response names the chunk it expects next, and nothing is
		// queued until the last one arrives.
		assertEquals("chunked-b", first.getHeader("nextChunk"));
		assertNull(queued(gateway, "chunked-sync.txt"));
		fields.put("fileName", "chunked-b");
		MockHttpServletResponse last = gateway.perform(multipart("/sync/upload/file/chunks/", fields, "second chunk".getBytes()));
		assertEquals(200, last.getStatus());
		// "-1" in nextChunk marks that no chunk is left; the queued record then lists the chunks
		// in the order given.
		assertEquals("-1", last.getHeader("nextChunk"));
		assertEquals(List.of("chunked-a", "chunked-b"), queued(gateway, "chunked-sync.txt").get("chunkFiles"));
	}

	/** A chunk that an earlier file already stored is recorded for the next file at the place where it is stored. */
	@Test
	void aChunkStoredBeforeIsRecordedWhereItIs() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		// The original cloud record is kept so the finally block can put it back unchanged.
		Document cloudRecord = gateway.db.getCollection("cloud").find(Filters.eq("cloudId", 1)).first();
		File store = Files.createTempDirectory(gateway.dataDir.toPath(), "local").toFile();
		// Cloud 1's credentials are replaced by one filesystem provider whose endPointUrl is a
		// fresh temporary folder under dataDir.
		gateway.db.getCollection("cloud").updateOne(Filters.eq("cloudId", 1), Updates.set("cloudCredentials",
				List.of(new Document("cloudName", "localStorage").append("provider", "filesystem").append("endPointUrl", store.getPath()))));
		setStopJobs("true"); // the test pushes the files itself
		try {
			// A new ObjectId makes the shared chunk's bytes new on each run, so the first file
			// stores it and only the second finds it already stored.
			byte[] shared = ("shared sync chunk " + new ObjectId()).getBytes(StandardCharsets.UTF_8);
			for (String name : new String[] { "first-of-two-sync.bin", "second-of-two-sync.bin" }) {
				// Each file is two chunks: the shared one and one made from its own name, each
				// named by the MD5 of its bytes.
				byte[][] chunks = { shared, name.getBytes(StandardCharsets.UTF_8) };
				String[] chunkNames = { DigestUtils.md5Hex(chunks[0]), DigestUtils.md5Hex(chunks[1]) };
				// file-size and fileMD5 are taken from the shared bytes followed by the name, the
				// two chunks joined.
				Map<String, String> fields = fileFields(USER, name, (new String(shared) + name).getBytes(StandardCharsets.UTF_8));
				fields.putAll(Map.of("fileChunkNames", String.join(",", chunkNames), "originalFileName", name, "fileCompletePath", "/docs/sync"));
				for (int i = 0; i < chunks.length; i++) {
					fields.put("fileName", chunkNames[i]);
					assertEquals(200, gateway.perform(multipart("/sync/upload/file/chunks/", fields, chunks[i])).getStatus());
				}
				String revisionId = queued(gateway, name).get("_id").toString();
				FileInfo fileInfo = gateway.root.getBean(FileDao.class).getFileFromPG(USER, "cloud1", revisionId, true);
				assertTrue(gateway.root.getBean("syncCloudUploadService", SyncCloudUploadService.class)
						.uploadAllSyncFilesToCloud("cloud1", fileInfo, GATEWAY, gateway.root.getBean(UtilService.class).getCloud(1)));
				// After the push, the syncFile record with the same id lists its chunks as
				// documents.
				Document stored = gateway.db.getCollection("syncFile").find(Filters.eq("_id", new ObjectId(revisionId))).first();
				for (Document chunk : stored.getList("chunkFiles", Document.class)) {
					// Every chunk, the shared one of the second file included, must record "1" as
					// its cloudStoragePath; the message names the file and chunk on failure.
					assertEquals("1", chunk.getString("cloudStoragePath"), name + ": " + chunk);
				}
			}
		} finally {
			// Jobs are turned back on first, then cloud 1 gets its original record again, whether
			// or not the assertions passed.
			setStopJobs("false");
			gateway.db.getCollection("cloud").replaceOne(Filters.eq("cloudId", 1), cloudRecord);
		}
	}

	private static void setStopJobs(String value) throws Exception {
		// Writes stopJobsEnabled into the PG1 component record, then reloads the component
		// properties from that record.
		GatewayContext.get().db.getCollection("components").updateOne(Filters.eq("componentName", "PG1"),
				Updates.set("componentsProperties.stopJobsEnabled", value));
		GatewayContext.get().root.getBean(InitiateSettings.class).initiateComponentProperty();
	}

	@Test
	void deviceSendsTwoFilesInOneSyncStream() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		// No content type is set: the body is the raw agent stream, not a multipart form.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/sync/upload/files/all");
		request.setContent(parablueStream(USER, "stream-one.txt", "stream-two.txt"));
		assertEquals(200, gateway.perform(request).getStatus());

		for (String name : new String[] { "stream-one.txt", "stream-two.txt" }) {
			Document queued = queued(gateway, name);
			// Both files carry the batch id from the backupBatchId header that parablueStream
			// appends to each part.
			assertEquals("65f0000000000000000000a1", queued.getString("batchId"));
			String chunk = ((List<?>) queued.get("chunkFiles")).get(0).toString();
			// With a batch id, chunks go into a folder named by the batch under the device folder,
			// and the stored chunk holds the decoded text "content of " plus the name.
			assertEquals("content of " + name, Files.readString(new File(gateway.dataDir,
					"mnt/cloud1/sync-upload/" + DEVICE + "/65f0000000000000000000a1/chunk/" + chunk).toPath()));
		}

		// a file name that leads out of the sync upload folder is refused and written nowhere
		MockHttpServletRequest outside = new MockHttpServletRequest("POST", "/sync/upload/files/all");
		outside.setContent(parablueStream(USER, "../../../stream-outside.txt"));
		assertEquals(400, gateway.perform(outside).getStatus());
		// Neither a file at the place the name points to nor a queued record may exist after the
		// refusal.
		assertFalse(new File(gateway.dataDir, "mnt/cloud1/stream-outside.txt").exists());
		assertNull(queued(gateway, "../../../stream-outside.txt"));
	}

	/** The raw ----PARABLUEOF stream of Base64 parts that sync agents send. */
	private static byte[] parablueStream(String user, String... names) {
		// Each part's headers are the fileFields of its name plus a CRLF-ended backupBatchId line;
		// all parts share one batch id and agentPart and agentStream assemble the body.
		String[] parts = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			byte[] content = ("content of " + names[i]).getBytes(StandardCharsets.UTF_8);
			parts[i] = GatewayContext.agentPart(GatewayContext.agentHeaders(fileFields(user, names[i], content))
					+ "backupBatchId: 65f0000000000000000000a1\r\n", content);
		}
		return GatewayContext.agentStream(parts);
	}

	/** A portal upload of the file at fileTmpPath, its values in headers. */
	private static MockHttpServletRequest portal(String uri, String name, File file) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		// A FIFO is not a regular file, so for it the content is empty and the MD5 header is that
		// of no bytes, with nothing read from the pipe here.
		byte[] content = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		// The same values the device sends as form fields go to the portal endpoints as request
		// headers.
		fileFields(USER, name, content).forEach(request::addHeader);
		Map.of("is-exists", "false", "is-folder", "false", "is-base-folder", "false", "fileTmpPath", file.getPath())
				.forEach(request::addHeader);
		// file-size is the file's length, or 8 × 1024 × 1024 = 8388608 bytes when the path is not
		// a regular file, as with the FIFO.
		request.addParameter("file-size", String.valueOf(file.isFile() ? file.length() : 8 * 1024 * 1024));
		return request;
	}

	@Test
	void portalUploadsAFileFromTheSharedDiskOnceThenItIsDeduplicated() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		File file = new File(gateway.dataDir, "mnt/portal-sync.txt");
		Files.writeString(file.toPath(), "a portal file");
		String uri = "/cloud/cloud1/sync/portal/new/upload/file/";

		MockHttpServletResponse response = gateway.perform(portal(uri, "portal-sync.txt", file));
		assertEquals(200, response.getStatus());
		// The syncRevisionId header carries the id of the record just queued.
		String revisionId = response.getHeader("syncRevisionId");
		assertEquals(revisionId, queued(gateway, "portal-sync.txt").get("_id").toString());
		// The JSON body holds a bluKryptElement document with the file's name.
		assertEquals("portal-sync.txt", Document.parse(response.getContentAsString()).get("bluKryptElement", Document.class)
				.getString("fileName"));

		MockHttpServletResponse again = gateway.perform(portal(uri, "portal-sync.txt", file));
		// The same file sent again gets status 448 and DEDUPED_FILE in place of a revision id.
		assertEquals(448, again.getStatus());
		assertEquals("DEDUPED_FILE", again.getHeader("syncRevisionId"));
		// A name with '*' is refused with 406.
		assertEquals(406, gateway.perform(portal(uri, "portal*sync.txt", file)).getStatus());

		// the portal's file lies under the mount point: a file elsewhere on the server is refused
		File outside = new File(gateway.dataDir, "portal-outside.txt");
		Files.writeString(outside.toPath(), "not a portal file");
		// A file directly under dataDir, outside mnt, gets 400 and is not queued.
		assertEquals(400, gateway.perform(portal(uri, "portal-outside.txt", outside)).getStatus());
		assertNull(queued(gateway, "portal-outside.txt"));
	}

	@Test
	void portalCancelsAnUploadWhileItIsCut() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		File fifo = new File(gateway.dataDir, "mnt/portal-cancel.fifo");
		// mkfifo needs a Unix system; reading the FIFO blocks until data is written, which keeps
		// the upload in progress while the test acts.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		String cancelUri = "/cloud/cloud1/sync/portal/upload/cancel/";
		// A cancel sent while no such upload runs gets 507.
		assertEquals(507, gateway.perform(portal(cancelUri, "portal-cancel.txt", fifo)).getStatus());

		// The upload runs on another thread because its read of the FIFO blocks this thread's
		// writes otherwise.
		CompletableFuture<MockHttpServletResponse> upload = CompletableFuture.supplyAsync(() -> {
			try {
				return gateway.perform(portal("/cloud/cloud1/sync/portal/new/upload/file/", "portal-cancel.txt", fifo));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// 4 × 1024 × 1024 = 4194304 bytes, the size after which the test expects the first piece,
		// part0001 named with that piece's MD5, to be cut.
		byte[] piece = new byte[4 * 1024 * 1024];
		// with no osType the portal upload is cut under the device "Portal"
		File firstPiece = new File(gateway.dataDir, "mnt/cloud1/sync-upload/Portal/chunk/part0001." + DigestUtils.md5Hex(piece));
		try (OutputStream out = new FileOutputStream(fifo)) {
			out.write(piece);
			// Polls at most 600 times at 100 ms, about 60 seconds.
			for (int wait = 0; !firstPiece.exists() && wait < 600; wait++) {
				Thread.sleep(100); // until the upload has cut its first piece and waits for more
			}
			// A cancel during the upload is accepted with 200.
			assertEquals(200, gateway.perform(portal(cancelUri, "portal-cancel.txt", fifo)).getStatus());
			// More bytes are written and the writer is closed, so the upload's read of the FIFO
			// does not stay blocked after the cancel.
			out.write(new byte[10]);
		}
		// The cancelled upload ends with 500, queues nothing and removes the piece it had cut.
		assertEquals(500, upload.get().getStatus());
		assertNull(queued(gateway, "portal-cancel.txt"));
		assertFalse(firstPiece.exists());
		// A name with ':' is refused with 406 by the cancel endpoint too.
		assertEquals(406, gateway.perform(portal(cancelUri, "portal:cancel.txt", fifo)).getStatus());
	}

	@Test
	void userOverTheSyncQuotaIsRefused() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		String user = "sync-full@example.com";
		// A user of its own, already holding 102401 × 1024 = 104858624 in syncStorageUtilized
		// under syncPolicy1, which the test expects to be over that policy's limit.
		gateway.db.getCollection("user").insertOne(new Document("userName", user).append("syncPolicyName", "syncPolicy1")
				.append("syncStorageUtilized", 102401L * 1024));
		try {
			byte[] content = "over the quota".getBytes(StandardCharsets.UTF_8);
			Map<String, String> fields = fileFields(user, "quota-sync.txt", content);
			fields.putAll(Map.of("fileChunkNames", "quota-a", "fileName", "quota-a", "originalFileName", "quota-sync.txt"));
			MockHttpServletResponse chunks = gateway.perform(multipart("/sync/upload/file/chunks/", fields, content));
			// The chunk endpoint refuses with 449 and queues nothing.
			assertEquals(449, chunks.getStatus());
			assertNull(queued(gateway, "quota-sync.txt"));

			MockHttpServletRequest stream = new MockHttpServletRequest("POST", "/sync/upload/files/all");
			stream.setContent(parablueStream(user, "quota-stream.txt"));
			// The stream endpoint refuses the same user with 449 as well.
			assertEquals(449, gateway.perform(stream).getStatus());
			assertNull(queued(gateway, "quota-stream.txt"));
			// The mail list comes back as a JSON array, so it is wrapped in an object because
			// Document.parse reads only a document.
			String mails = new String(new URL(CentralStandIn.URL + "/paracloud/mails").openStream().readAllBytes(),
					StandardCharsets.UTF_8);
			// At least one mail must have a body whose action is sync-limit-reached for this user;
			// the full list is the failure message.
			assertTrue(Document.parse("{\"mails\": " + mails + "}").getList("mails", Document.class).stream()
					.map(mail -> mail.get("body", Document.class)).anyMatch(body -> user.equals(body.get("actionOn"))
							&& "sync-limit-reached".equals(body.get("action"))), mails);
		} finally {
			// The user record is removed even when an assertion fails, so it does not remain in
			// the shared database.
			gateway.db.getCollection("user").deleteOne(Filters.eq("userName", user));
		}
	}

	@Test
	void syncRecordIsDeletedOnce() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		String revisionId = uploadOne(gateway, "deleted-sync.txt", "to be deleted".getBytes(StandardCharsets.UTF_8));
		MockHttpServletRequest delete = new MockHttpServletRequest("GET", "/sync/delete/file");
		// backupId takes the revision id returned by uploadOne.
		delete.setParameters(Map.of("cloudName", "cloud1", "userName", USER, "gatewayName", GATEWAY, "backupId", revisionId));

		assertEquals(200, gateway.perform(delete).getStatus());
		assertNull(queued(gateway, "deleted-sync.txt"));
		// The second delete of the same record finds nothing and gets 400.
		assertEquals(400, gateway.perform(delete).getStatus());
	}
}
