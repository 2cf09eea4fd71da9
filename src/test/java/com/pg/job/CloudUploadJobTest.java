/*
 * Shows that the background push job moves a backed-up file to the s3 folder beside dataDir on its
 * own: the test only uploads through the agent endpoint and polls. The file counts as pushed only
 * when its object is there and its fileInfo record is gone. A syncFileInfo record whose revision
 * does not exist must also leave the queue, possibly on a later run. The helpers are public static
 * and work on the shared GatewayContext.get().
 */
package com.pg.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.pg.GatewayContext;

public class CloudUploadJobTest {

	public static final String DEVICE = "3f2a8c1e-5b7d-4e9a-9c1f-2d6b8e4a7c10";
	public static final String USER = "user1@example.com";

	@Test
	void aFileSentToTheGatewayReachesTheS3StandInEncryptedWithNoFurtherCall() throws Exception {
		// A new ObjectId in the content makes the bytes and their MD5 new on each run.
		byte[] content = ("push job " + new ObjectId()).getBytes(StandardCharsets.UTF_8);
		String backupId = backUp("/home/u/push", "pushed.txt", content);
		// a queued sync file whose revision is gone: the sync upload answers "done" for it
		ObjectId syncId = new ObjectId();
		// No fileRevision exists for this id, only the queued sync record.
		GatewayContext.get().db.getCollection("syncFileInfo").insertOne(new Document("_id", syncId)
				.append("deviceUUID", DEVICE).append("userName", USER).append("fileName", "gone.txt"));

		File stored = awaitInS3(backupId);
		assertNotNull(stored, "no object for " + backupId + " in the S3 stand-in");
		// Equal bytes would mean the object was stored unencrypted.
		assertFalse(Arrays.equals(content, Files.readAllBytes(stored.toPath())), "stored in clear");
		// a run that listed the files before the sync file was queued takes it on the next run
		Document queued = new Document("_id", syncId);
		// Polls at most 40 times at 500 ms, about 20 seconds, for the record to leave the queue.
		for (int i = 0; i < 40 && GatewayContext.get().db.getCollection("syncFileInfo").countDocuments(queued) > 0; i++) {
			Thread.sleep(500);
		}
		assertEquals(0, GatewayContext.get().db.getCollection("syncFileInfo").countDocuments(queued));
	}

	/**
	 * Backs a file up through /upload/files/all as the agent does (one part, Base64 body) and
	 * returns its backup id, read back from the interim queue.
	 */
	public static String backUp(String path, String name, byte[] content) throws Exception {
		GatewayContext gateway = GatewayContext.get();
		// A fresh batch id per call, so the queued record can be found by it alone.
		String batchId = new ObjectId().toHexString();
		// The batch record naming the device is written before the upload that refers to it.
		gateway.db.getCollection("backupBatch").insertOne(new Document("_id", new ObjectId(batchId)).append("deviceUUID", DEVICE));
		String md5 = DigestUtils.md5Hex(content);
		// A LinkedHashMap keeps the headers in the order they are written into the part.
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("deviceUUID", DEVICE);
		headers.put("backupBatchId", batchId);
		headers.put("userName", USER);
		headers.put("cloudName", "cloud1");
		headers.put("gatewayName", "127.0.0.1:8080");
		headers.put("file-name", name);
		headers.put("file-path", path);
		headers.put("file-size", String.valueOf(content.length));
		headers.put("modified", String.valueOf(System.currentTimeMillis()));
		headers.put("fileMD5", md5);
		headers.put("osType", "Windows");
		headers.put("restartId", "0");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload/files/all");
		// One part with these headers and the content, framed as the agent stream.
		request.setContent(GatewayContext.agentStream(GatewayContext.agentPart(GatewayContext.agentHeaders(headers), content)));
		assertEquals(200, gateway.perform(request).getStatus());
		// Found by batchId, which only this call used; its _id is the backup id that names the
		// stored object.
		Document queued = gateway.db.getCollection("fileInfo").find(new Document("batchId", batchId)).first();
		assertNotNull(queued, "not queued");
		return queued.get("_id").toString();
	}

	public static String md5(String content) {
		// MD5 in hex of the string's UTF-8 bytes.
		return DigestUtils.md5Hex(content.getBytes(StandardCharsets.UTF_8));
	}

	/** The object whose key ends in the backup id, once the push job has put it in the S3 stand-in. */
	public static File awaitInS3(String backupId) throws Exception {
		// Up to 240 polls at 500 ms, about two minutes; returns null when the object never appears
		// or its queue record never goes.
		for (int i = 0; i < 240; i++) {
			File found = inS3(backupId);
			// Both checks must hold, so the job has stored the object and also removed the queued
			// record.
			if (found != null && GatewayContext.get().db.getCollection("fileInfo")
					.countDocuments(new Document("_id", new ObjectId(backupId))) == 0) {
				return found;
			}
			Thread.sleep(500);
		}
		return null;
	}

	public static File inS3(String backupId) throws Exception {
		// The s3 folder is a sibling of dataDir, not inside it.
		File s3 = new File(GatewayContext.get().dataDir.getParentFile(), "s3");
		try (Stream<Path> files = Files.walk(s3.toPath())) {
			// The first regular file whose name ends in "." plus the backup id, or null; the
			// walk's stream is closed by the try block.
			return files.map(Path::toFile).filter(f -> f.isFile() && f.getName().endsWith("." + backupId)).findFirst()
					.orElse(null);
		}
	}
}
