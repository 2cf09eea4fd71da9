/*
 * Runs the backup agent's endpoints through the shared GatewayContext: helpers build agent-style
 * bodies of ----PARABLUEOF parts whose header lines carry an @BATCH@ placeholder, upload() puts a
 * batch id in its place and posts them through the DispatcherServlet, and each test then reads
 * MongoDB and the data directory to see what the gateway stored. The context and database are
 * shared by every test in the JVM, so each test makes its own batch with a fresh ObjectId, uses
 * file names no other test uses, and restores in a finally block the component settings, cloud,
 * policy or user record it changes.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;


import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.pg.GatewayContext;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.listener.InitiateSettings;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.Cloud;

import stubs.CentralStandIn;

/** The backup agent's jobs: handshake, upload of a batch, re-backup, restart id, delete. */
class BackupUploadTest {

	/**
	 * Must be a device the seeded database knows; an unknown one gets 400 at the handshake.
	 */
	private static final String DEVICE = "3f2a8c1e-5b7d-4e9a-9c1f-2d6b8e4a7c10";
	private static final String USER = "user1@example.com";
	/**
	 * A Windows path with backslashes; one test adds a trailing backslash to it to check how a
	 * path ending in its separator is read.
	 */
	private static final String PATH = "C:\\Users\\user1\\Documents\\Projects\\2026";

	private final GatewayContext gateway;
	private final MongoDatabase db;

	/**
	 * JUnit builds a new instance for each test method, but GatewayContext.get returns the one
	 * context already started, so the gateway starts only once per JVM.
	 */
	BackupUploadTest() throws Exception {
		gateway = GatewayContext.get();
		db = gateway.db;
	}

	@Test
	void handshakeAdmitsAKnownDeviceOnly() throws Exception {
		assertEquals(200, handshake(DEVICE, "Incremental"));
		assertEquals(400, handshake("no-such-device", "Incremental"));
	}

	/** Once pgOverloadLimit sessions are open a new one gets 502, until an idle one is dropped. */
	@Test
	@SuppressWarnings("unchecked")
	void admissionStopsAtTheOverloadLimitAndFreesIdleSessions() throws Exception {
		// Two fresh devices, registered below, so neither holds a session when the test begins.
		String idle = "aaaa1111-2222-3333-4444-555566667777";
		String late = "bbbb1111-2222-3333-4444-555566667777";
		for (String uuid : new String[] { idle, late }) {
			db.getCollection("device").insertOne(new Document("deviceUUID", uuid).append("userName", USER));
		}
		// A STARTED batch of the idle device: when its session is dropped, the gateway is expected
		// to mark this batch INTERRUPTED.
		ObjectId idleBatch = new ObjectId();
		db.getCollection("backupBatch").insertOne(new Document("_id", idleBatch).append("deviceUUID", idle).append("status", "STARTED"));
		// The session map may not exist yet if no handshake has run, so a null map counts as zero
		// open sessions. The limit is set one above that count so exactly one more session fits:
		// with 3 open the limit is "4", the idle device's handshake fills it, and the late device
		// gets 502.
		Map<String, Long> sessions = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
		int open = sessions == null ? 0 : sessions.size();
		setOverloadLimit(String.valueOf(open + 1));
		try {
			assertEquals(200, handshake(idle, "Both"));
			assertEquals(502, handshake(late, "Both"));
			sessions = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
			// Sets the idle device's entry, whose key is its uuid plus -FULL after a "Both"
			// handshake, to 0, which makes it idle; the next handshake then drops it and admits
			// the late device.
			sessions.put(idle + "-FULL", 0L);
			assertEquals(200, handshake(late, "Both"));
			assertEquals("INTERRUPTED", db.getCollection("backupBatch").find(Filters.eq("_id", idleBatch)).first().get("status"));
		} finally {
			// Entries are removed by uuid prefix so that every suffix a handshake added goes, and
			// the devices are deleted, so open-session counts in other tests do not include these
			// two.
			setOverloadLimit("100");
			sessions = (Map<String, Long>) MemoryStore.get("deviceUUIDMapInMemstore");
			sessions.keySet().removeIf(key -> key.startsWith(idle) || key.startsWith(late));
			db.getCollection("device").deleteMany(Filters.in("deviceUUID", idle, late));
		}
	}

	@Test
	void uploadOfABatchRecordsVersionsCountsAndInterimFiles() throws Exception {
		// A STARTED batch with no error code whose totalNoOfFiles is "2", the denominator checked
		// below.
		String batch = newBatch(null);
		long filesBefore = overviewFiles();
		byte[] small = "small file content".getBytes(StandardCharsets.UTF_8);
		// The chunks are 12, 13 and 11 bytes, 36 in all.
		byte[][] chunks = { "first chunk ".getBytes(), "second chunk ".getBytes(), "third chunk".getBytes() };
		assertEquals(200, upload("/upload/files/all", batch, smallFile("upload-small.txt", small), chunkedFile("upload-big.bin", chunks)));

		assertEquals(1, versions("upload-small.txt"));
		assertEquals(1, versions("upload-big.bin"));
		Document batchRecord = db.getCollection("backupBatch").find(Filters.eq("_id", new ObjectId(batch))).first();
		// Two files uploaded out of the batch's two.
		assertEquals("2/2", batchRecord.get("uploadedFiles"));
		// The 18-byte small file plus the 36 bytes of chunks gives "54".
		assertEquals(String.valueOf(small.length + 36), batchRecord.get("uploadedSize"));
		assertEquals(filesBefore + 2, overviewFiles());
		// 7 is the restartId that headers() writes into every part, recorded in backupLog under
		// the batch id.
		assertEquals(7L, db.getCollection("backupLog").find(Filters.eq("_id", new ObjectId(batch))).first().get("restartId", Number.class).longValue());
		// The interim store for this batch; chunks wait here until the push sends them to the
		// cloud.
		File chunkDir = new File(gateway.dataDir, "mnt/cloud1/upload/" + DEVICE + "/" + batch + "/chunk");
		for (Document fileInfo : db.getCollection("fileInfo").find(Filters.eq("batchId", batch))) {
			for (Object chunk : fileInfo.getList("chunkFiles", Object.class)) {
				// a chunk of a file with chunkFileMD5 is recorded as <chunk name>.<backup id>
				assertTrue(new File(chunkDir, ((String) chunk).replace("." + fileInfo.get("_id"), "")).isFile(), chunk + " in the interim store");
			}
		}
		// One record per file: the three chunk parts do not add records of their own.
		assertEquals(2, db.getCollection("fileInfo").countDocuments(Filters.eq("batchId", batch)));

		// Pushes each queued file the way push() does, and keeps the chunked file's id for the
		// download check.
		UploadService uploadService = gateway.root.getBean(UploadService.class);
		Cloud cloud = gateway.root.getBean(UtilService.class).getCloud(1);
		String bigId = null;
		for (FileInfo fileInfo : gateway.root.getBean(MongoTemplate.class).find(Query.query(Criteria.where("batchId").is(batch)), FileInfo.class)) {
			assertTrue(uploadService.uploadAllFilesToCloud("cloud1", fileInfo, cloud, null));
			bigId = "upload-big.bin".equals(fileInfo.getFileName()) ? fileInfo.getId() : bigId;
		}
		// Four objects are expected in the store, the small file and three chunks, each object
		// name containing its content's md5.
		List<String> md5s = List.of(DigestUtils.md5Hex(small), DigestUtils.md5Hex(chunks[0]), DigestUtils.md5Hex(chunks[1]), DigestUtils.md5Hex(chunks[2]));
		List<Path> stored;
		// The s3 directory beside the data directory is where the S3 endpoint keeps its objects.
		try (Stream<Path> files = Files.walk(new File(gateway.dataDir.getParentFile(), "s3").toPath())) {
			stored = files.filter(file -> md5s.stream().anyMatch(file.getFileName().toString()::contains)).collect(Collectors.toList());
		}
		assertEquals(4, stored.size());
		for (Path object : stored) {
			// ISO-8859-1 maps every byte to one char, so any object decodes and plain text would
			// still show up as a substring.
			String bytes = new String(Files.readAllBytes(object), StandardCharsets.ISO_8859_1);
			// Neither plain text appears, since encryption is on unless a test turns it off.
			assertFalse(bytes.contains("small file") || bytes.contains("chunk"), object + " is encrypted");
		}
		// The download joins the chunks in the order of their part numbers.
		MockHttpServletResponse download = gateway.perform(PortalDownloadTest.download(bigId, PATH, "upload-big.bin", "false"));
		assertEquals("first chunk second chunk third chunk", download.getContentAsString());

		// The same content again in a new batch: no new version and nothing queued, since the file
		// is unchanged.
		String again = newBatch(null);
		assertEquals(200, upload("/upload/files/all", again, smallFile("upload-small.txt", small)));
		assertEquals(1, versions("upload-small.txt"));
		assertEquals(0, db.getCollection("fileInfo").countDocuments(Filters.eq("batchId", again)));
		// Changed content in the same batch adds the second version.
		assertEquals(200, upload("/upload/files/all", again, smallFile("upload-small.txt", "new content".getBytes())));
		assertEquals(2, versions("upload-small.txt"));
	}

	/** A request of chunk parts alone succeeds; the file is complete when its chunk list follows. */
	@Test
	void chunksMaySendAheadOfTheirFile() throws Exception {
		// The chunk parts and the header part are sent in two requests, chunk parts first; the
		// copies keep the LinkedHashMap order of the parts.
		String batch = newBatch(null);
		Map<String, String> chunked = chunkedFile("ahead.bin", new byte[][] { "one".getBytes(), "two".getBytes() });
		Map<String, String> chunkPartsOnly = new LinkedHashMap<>(chunked);
		chunkPartsOnly.keySet().removeIf(key -> key.equals("header"));
		assertEquals(200, upload("/upload/files/all", batch, chunkPartsOnly));
		Map<String, String> headerOnly = new LinkedHashMap<>(chunked);
		headerOnly.keySet().removeIf(key -> !key.equals("header"));
		assertEquals(200, upload("/upload/files/all", batch, headerOnly));
		// Only once the header part arrives is a version recorded, and there is still just one.
		assertEquals(1, versions("ahead.bin"));
	}

	/** A stream that breaks off answers 500 and leaves the temp chunks of the other uploads. */
	@Test
	void brokenStreamAnswers500AndKeepsOtherUploadsTempChunks() throws Exception {
		// A temp chunk in a folder of its own, named by a fresh ObjectId, stands for another
		// upload that is still running.
		File otherUpload = new File(PCHelperConstant.getMntTempChunkPath() + new ObjectId(), "part1.tmp");
		otherUpload.getParentFile().mkdirs();
		Files.write(otherUpload.toPath(), "in progress".getBytes());
		String batch = newBatch(null);
		// One complete part followed by a bare separator and no closing "----PARABLUEOF--" marker,
		// sent through post() so that no end marker is added.
		String afterFirstFile = smallFile("broken-stream.txt", "x".getBytes()).get("broken-stream.txt").replace("@BATCH@", batch) + "----PARABLUEOF";
		assertEquals(500, post("/upload/files/all", afterFirstFile));
		for (String path : new String[] { "/upload/files/all", "/upload/files/rebkp" }) {
			// A part with a header line but no blank line and no body fails on both upload
			// endpoints.
			assertEquals(500, post(path, "----PARABLUEOF\r\ndeviceUUID: " + DEVICE + "\r\n"));
			// The other upload's temp chunk must survive each failed request.
			assertTrue(otherUpload.isFile(), path);
		}
		FileUtils.deleteDirectory(otherUpload.getParentFile());
	}

	@Test
	void aPathEndingInItsSeparatorIsTakenAsItsFolder() throws Exception {
		Map<String, String> file = smallFile("trailing.txt", "x".getBytes());
		// "\\\r\n" in the Java source is one backslash followed by CRLF, so the path header ends
		// in its separator.
		file.replaceAll((key, value) -> value.replace("file-path: " + PATH + "\r\n", "file-path: " + PATH + "\\\r\n"));
		assertEquals(200, upload("/upload/files/all", newBatch(null), file));
		assertEquals(1, versions("trailing.txt"));
	}

	/** With encryption off the chunks are joined and the file goes up in clear, once. */
	@Test
	void withoutEncryptionTheJoinedFileIsPushed() throws Exception {
		// Encryption off for this test; with stopJobsEnabled on, the push job is stopped and
		// cannot send the file before the test does. The finally block restores both settings.
		setComponentProperty("encryptionEnabled", "false");
		setComponentProperty("stopJobsEnabled", "true"); // the test pushes the file itself
		try {
			String batch = newBatch(null);
			byte[][] chunks = { "plain first ".getBytes(), "plain second".getBytes() };
			assertEquals(200, upload("/upload/files/all", batch, chunkedFile("plain-joined.bin", chunks)));
			push(batch);
			try (Stream<Path> files = Files.walk(new File(gateway.dataDir.getParentFile(), "s3").toPath())) {
				// Path.endsWith with a string matches whole name elements, so only an object whose
				// last element is exactly plain-joined.bin counts.
				List<Path> stored = files.filter(file -> file.endsWith("plain-joined.bin")).collect(Collectors.toList());
				assertEquals(1, stored.size());
				// The two chunks, joined and unencrypted: "plain first " plus "plain second".
				assertEquals("plain first plain second", Files.readString(stored.get(0)));
			}
		} finally {
			setComponentProperty("stopJobsEnabled", "false");
			setComponentProperty("encryptionEnabled", "true");
		}
	}

	/** A chunk an earlier file already stored is recorded for the next file at the place where it is stored. */
	@Test
	void aChunkStoredBeforeIsRecordedWhereItIs() throws Exception {
		// The original cloud record is kept so the finally block can put it back whole.
		Document cloudRecord = db.getCollection("cloud").find(Filters.eq("cloudId", 1)).first();
		// Cloud 1 then has a single credential, a filesystem store in a fresh temp directory under
		// the data directory.
		File store = Files.createTempDirectory(gateway.dataDir.toPath(), "local").toFile();
		db.getCollection("cloud").updateOne(Filters.eq("cloudId", 1), Updates.set("cloudCredentials",
				List.of(new Document("cloudName", "localStorage").append("provider", "filesystem").append("endPointUrl", store.getPath()))));
		setComponentProperty("stopJobsEnabled", "true"); // the test pushes the files itself
		try {
			// A fresh ObjectId in the shared chunk makes its content new to the store, so only the
			// first file of this test can have stored it.
			byte[] shared = ("shared chunk " + new ObjectId()).getBytes();
			for (String name : new String[] { "first-of-two.bin", "second-of-two.bin" }) {
				String batch = newBatch(null);
				// The second chunk is the file's own name, so the two files differ and only their
				// first chunk is shared.
				assertEquals(200, upload("/upload/files/all", batch, chunkedFile(name, new byte[][] { shared, name.getBytes() })));
				push(batch);
				Document image = db.getCollection("backUpImage").find(Filters.eq("fileName", name)).first();
				for (Document chunk : image.getList("chunkFiles", Document.class)) {
					// Every chunk, the shared one of the second file included, must have "1" as
					// its cloudStoragePath.
					assertEquals("1", chunk.getString("cloudStoragePath"), name + ": " + chunk);
				}
			}
		} finally {
			setComponentProperty("stopJobsEnabled", "false");
			db.getCollection("cloud").replaceOne(Filters.eq("cloudId", 1), cloudRecord);
		}
	}

	@Test
	void stoppedOrPausedBatchIsRefused() throws Exception {
		// The batch's errorCode decides the refusal: "1207" gives 429 and "1992" gives 428, and
		// neither file gets a version.
		assertEquals(429, upload("/upload/files/all", newBatch("1207"), smallFile("stopped.txt", "x".getBytes())));
		assertEquals(428, upload("/upload/files/all", newBatch("1992"), smallFile("paused.txt", "x".getBytes())));
		assertEquals(0, versions("stopped.txt") + versions("paused.txt"));
		// A batch id with no backupBatch record is still accepted, and its restartId is still
		// logged.
		String unlisted = new ObjectId().toString();
		assertEquals(200, upload("/upload/files/all", unlisted, smallFile("unlisted.txt", "x".getBytes())));
		assertEquals(7, db.getCollection("backupLog").find(Filters.eq("_id", new ObjectId(unlisted))).first().getInteger("restartId"));
	}

	/** 449 and a mail at the user's quota; 507 when the mount point has less free space than the file. */
	@Test
	void quotaAndDiskChecksRefuseTheFile() throws Exception {
		// 102400 * 1024 = 104857600, added to the user's storageUtilized so the next upload hits
		// the quota and gets 449.
		long quotaKb = 102400L * 1024;
		Document usage = db.getCollection("user").find(Filters.eq("userName", USER)).first();
		try {
			db.getCollection("user").updateOne(Filters.eq("userName", USER), Updates.inc("storageUtilized", quotaKb));
			assertEquals(449, upload("/upload/files/all", newBatch(null), smallFile("over-quota.txt", "x".getBytes())));
			// Usage is restored straight away so the later checks are not refused for quota.
			db.getCollection("user").replaceOne(Filters.eq("userName", USER), usage);
			// CentralStandIn's mails endpoint lists the mails sent; the list must hold the
			// backup-limit-reached type and the user.
			String mails = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(CentralStandIn.URL + "/paracloud/mails")).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(mails.contains("\"backup-limit-reached\"") && mails.contains(USER), mails);

			// With userSizeAllowed at 0 the refusal asserted below is 507, from the free-space
			// check.
			db.getCollection("backupPolicy").updateOne(Filters.eq("policyName", "backupPolicy1"), Updates.set("userSizeAllowed", 0));
			Map<String, String> huge = smallFile("huge.txt", "x".getBytes());
			// Only the file-size header changes, to 9223372036854775807, more free space than any
			// disk has; the body stays one byte.
			huge.replaceAll((key, value) -> value.replaceFirst("file-size: 1\r\n", "file-size: " + Long.MAX_VALUE + "\r\n"));
			assertEquals(507, upload("/upload/files/all", newBatch(null), huge));
			assertEquals(507, upload("/upload/files/rebkp", newBatch(null), huge));
		} finally {
			db.getCollection("backupPolicy").updateOne(Filters.eq("policyName", "backupPolicy1"), Updates.set("userSizeAllowed", 102400));
			db.getCollection("user").replaceOne(Filters.eq("userName", USER), usage);
		}
		// A refused file gets no version.
		assertEquals(0, versions("over-quota.txt") + versions("huge.txt"));
	}

	@Test
	void rebackupQueuesTheFileAgainUnderItsId() throws Exception {
		// A stored image with size 1, sizeInBytes 10 and another gateway's name, which the
		// re-backup must update in place.
		ObjectId id = new ObjectId();
		db.getCollection("backUpImage").insertOne(new Document("_id", id).append("fileName", "rebkp.txt").append("deviceUUID", DEVICE)
				.append("status", "ADDED").append("size", 1L).append("sizeInBytes", 10L).append("gatewayName", "old-gateway"));
		Map<String, String> file = smallFile("rebkp.txt", new byte[3000]);
		// The backupId header is put right after file-size and names the existing image to
		// re-queue under.
		file.replaceAll((key, value) -> value.replaceFirst("file-size: 3000\r\n", "file-size: 3000\r\nbackupId: " + id + "\r\n"));
		String batch = newBatch(null);
		assertEquals(200, upload("/upload/files/rebkp", batch, file));
		Document image = db.getCollection("backUpImage").find(Filters.eq("_id", id)).first();
		// The 3000-byte body sets size to 3, and gatewayName becomes the gateway in the part
		// headers.
		assertEquals(3L, image.get("size", Number.class).longValue());
		assertEquals("127.0.0.1:8080", image.get("gatewayName"));
		// The queued record takes the image's own id and is flagged as a re-backup.
		Document fileInfo = db.getCollection("fileInfo").find(Filters.eq("_id", id)).first();
		assertTrue(fileInfo.getBoolean("rebackupFile"));
		// A file sent whole is kept in the interim store under its content's md5.
		assertTrue(new File(gateway.dataDir, "mnt/cloud1/upload/" + DEVICE + "/" + batch + "/chunk/" + DigestUtils.md5Hex(new byte[3000])).isFile());
		// the stream breaks off after the file
		assertEquals(500, post("/upload/files/rebkp", file.get("rebkp.txt").replace("@BATCH@", batch) + "----PARABLUEOF"));
	}

	@Test
	void restartIdIsWrittenToTheBackupLog() throws Exception {
		// A fresh batch id with no backupLog record yet; the request creates one, and its
		// restartId is read back as an int.
		ObjectId batch = new ObjectId();
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/update/restartid");
		request.addHeader("restartId", "42");
		request.addHeader("backupBatchId", batch.toString());
		request.addHeader("cloudName", "cloud1");
		request.addHeader("deviceUUID", DEVICE);
		assertEquals(200, gateway.perform(request).getStatus());
		assertEquals(42, db.getCollection("backupLog").find(Filters.eq("_id", batch)).first().getInteger("restartId"));
	}

	@Test
	void deleteRemovesTheRecordOnce() throws Exception {
		// The second request with the same backupId finds no record and gets 400.
		ObjectId id = new ObjectId();
		db.getCollection("fileInfo").insertOne(new Document("_id", id).append("fileName", "delete.txt").append("deviceUUID", DEVICE));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/delete/file");
		request.setParameter("cloudName", "cloud1");
		request.setParameter("userName", USER);
		request.setParameter("gatewayName", "127.0.0.1:8080");
		request.setParameter("backupId", id.toString());
		assertEquals(200, gateway.perform(request).getStatus());
		assertFalse(db.getCollection("fileInfo").find(Filters.eq("_id", id)).iterator().hasNext());
		assertEquals(400, gateway.perform(request).getStatus());
	}

	private int handshake(String deviceUUID, String gatewayType) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/confirm/handshake");
		request.addHeader("deviceUUID", deviceUUID);
		request.addHeader("gatewayType", gatewayType);
		return gateway.perform(request).getStatus();
	}

	/** The push of the batch's queued files, as the push job does it. */
	private void push(String batch) throws Exception {
		// cloudId 1 and cloudName "cloud1" are the same cloud the part headers name.
		Cloud cloud = gateway.root.getBean(UtilService.class).getCloud(1);
		for (FileInfo fileInfo : gateway.root.getBean(MongoTemplate.class).find(Query.query(Criteria.where("batchId").is(batch)), FileInfo.class)) {
			assertTrue(gateway.root.getBean(UploadService.class).uploadAllFilesToCloud("cloud1", fileInfo, cloud, null));
		}
	}

	private void setOverloadLimit(String limit) {
		setComponentProperty("pgOverloadLimit", limit);
	}

	/**
	 * Writes componentsProperties.<key> of the PG1 component, then initiateComponentProperty
	 * re-reads the settings so the gateway uses the new value; tests call this both to set a value
	 * and to restore it.
	 */
	private void setComponentProperty(String key, String value) {
		db.getCollection("components").updateOne(Filters.eq("componentName", "PG1"),
				Updates.set("componentsProperties." + key, value));
		gateway.root.getBean(InitiateSettings.class).initiateComponentProperty();
	}

	private String newBatch(String errorCode) {
		ObjectId id = new ObjectId();
		// errorCode is added even when null, and totalNoOfFiles is the string "2", which the "2/2"
		// check relies on.
		db.getCollection("backupBatch").insertOne(new Document("_id", id).append("deviceUUID", DEVICE).append("userName", USER)
				.append("status", "STARTED").append("totalNoOfFiles", "2").append("errorCode", errorCode));
		return id.toString();
	}

	private long overviewFiles() {
		Document overview = db.getCollection("deviceBackupOverView").find(Filters.eq("deviceUUID", DEVICE)).first();
		// 0 when there is no overview document or no count yet; reading it as a Number accepts
		// both int and long.
		return overview == null || overview.get("currentlyRunningBkpNoOfFiles") == null ? 0
				: overview.get("currentlyRunningBkpNoOfFiles", Number.class).longValue();
	}

	private long versions(String fileName) {
		// Counts the versions of a file as the backUpImage records with that name on DEVICE.
		return db.getCollection("backUpImage").countDocuments(Filters.and(Filters.eq("fileName", fileName), Filters.eq("deviceUUID", DEVICE)));
	}

	/** The part headers of a file, keyed by part name; the value holds the header lines and the body. */
	private static Map<String, String> smallFile(String name, byte[] content) {
		// A one-entry map keyed by file name, holding the part with the content's size and md5.
		Map<String, String> parts = new LinkedHashMap<>();
		parts.put(name, GatewayContext.agentPart(headers(name, content.length, DigestUtils.md5Hex(content)), content));
		return parts;
	}

	/** The agents' parts of a chunked file (GatewayContext.agentChunkedFile). */
	private static Map<String, String> chunkedFile(String name, byte[][] chunks) {
		// The chunks are joined only to get the whole file's size and md5; the file's own fileMD5
		// header is left empty.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] chunk : chunks) {
			content.writeBytes(chunk);
		}
		return GatewayContext.agentChunkedFile(headers(name, content.size(), ""), chunks, DigestUtils.md5Hex(content.toByteArray()));
	}

	private static String headers(String name, long size, String md5) {
		// @BATCH@ is swapped for the batch id by upload(), or by the test itself for raw posts;
		// every part carries restartId 7.
		return "deviceUUID: " + DEVICE + "\r\nbackupBatchId: @BATCH@\r\nuserName: " + USER + "\r\ncloudName: cloud1\r\n"
				+ "gatewayName: 127.0.0.1:8080\r\nfile-name: " + name + "\r\nfile-path: " + PATH + "\r\nfile-size: " + size
				+ "\r\nmodified: 1700000000000\r\nis-exists: true\r\nis-folder: false\r\nfileMD5: " + md5 + "\r\nrestartId: 7\r\n";
	}

	private int post(String path, String body) throws Exception {
		// Posts the body exactly as given, without the end marker that agentStream adds.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		return gateway.perform(request).getStatus();
	}

	/** Posts the parts as the agents do: a raw ----PARABLUEOF stream, each part's body in Base64. */
	@SafeVarargs
	private int upload(String path, String batch, Map<String, String>... files) throws Exception {
		// Parts are sent in each map's insertion order, with the placeholder replaced in every
		// one.
		List<String> parts = new ArrayList<>();
		for (Map<String, String> file : files) {
			file.values().forEach(part -> parts.add(part.replace("@BATCH@", batch)));
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		request.setContent(GatewayContext.agentStream(parts.toArray(new String[0])));
		return gateway.perform(request).getStatus();
	}
}
