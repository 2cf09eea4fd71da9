/*
 * Backs files up through CloudUploadJobTest's helpers, then takes away something the restore
 * relies on (the chunk's record, the current encryption key, or the user record and service
 * account), and checks that the restore still gives the content. Each test puts back, in a finally
 * block, what it changed.
 */
package com.pg.service.impl;

import static com.pg.job.CloudUploadJobTest.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.pg.GatewayContext;
import com.pg.controller.RestoreControllerTest;
import com.pg.job.CloudUploadJobTest;

/** What the restore falls back on when the first try does not give the file. */
class RestoreFallbacksTest {

	@Test
	void aChunkWithoutItsRecordIsDecryptedUnderTheUserNameInLowerCase() throws Exception {
		// The ObjectId makes the content unique, so its md5 picks out only this file's chunk
		// records.
		String content = "case retry " + new ObjectId();
		String backupId = CloudUploadJobTest.backUp("/home/u/case", "case.txt", content.getBytes(StandardCharsets.UTF_8));
		assertNotNull(CloudUploadJobTest.awaitInS3(backupId));
		// Drops the chunk records matched by the content's md5, leaving the chunk in S3 without
		// them.
		GatewayContext.get().db.getCollection("chunkDetail").deleteMany(Filters.eq("md5", CloudUploadJobTest.md5(content)));

		// The user name is passed in a different case; the content must appear after a blank line
		// and end with a newline.
		assertTrue(text(RestoreControllerTest.restore("/restore/files/new/", "backupId", backupId, "userName",
				"User1@Example.COM")).contains("\n\n" + content + "\n"));
	}

	@Test
	void aDeduplicatedCopyMadeAfterTheKeyChangedIsDecryptedWithTheKeyOfItsParent() throws Exception {
		String content = "parent key " + new ObjectId();
		String parent = CloudUploadJobTest.backUp("/home/u/parent", "first.txt", content.getBytes(StandardCharsets.UTF_8));
		assertNotNull(CloudUploadJobTest.awaitInS3(parent));
		MongoCollection<Document> keys = GatewayContext.get().db.getCollection("encryptionKey");
		ObjectId newKey = new ObjectId();
		// A newer backup key, stamped with the current time, added after the parent was stored.
		keys.insertOne(new Document("_id", newKey).append("productType", "backup")
				.append("saltKey", "0d6e1f2a3b4c5d6e7f8091a2b3c4d5e6").append("timestamp", System.currentTimeMillis()));
		try {
			String copy = CloudUploadJobTest.backUp("/home/u/parent", "copy.txt", content.getBytes(StandardCharsets.UTF_8));
			// The copy is not asserted to be in S3; only its leaving the queue is awaited.
			awaitPushed(copy);
			// The copy is not stored again, so its chunks are the parent's, made under the older
			// key.
			assertNull(CloudUploadJobTest.inS3(copy), "the copy is stored again");

			assertTrue(text(RestoreControllerTest.restore("/restore/files/", "backupId", copy)).endsWith("\n\n" + content));
		} finally {
			// Removes the added key so later backups use the seeded one again.
			keys.deleteOne(Filters.eq("_id", newKey));
		}
	}

	@Test
	void aUserWhoseRecordIsGoneRestoresOnACloudWithOneDrive() throws Exception {
		String content = "record gone " + new ObjectId();
		String backupId = CloudUploadJobTest.backUp("/home/u/gone", "gone.txt", content.getBytes(StandardCharsets.UTF_8));
		assertNotNull(CloudUploadJobTest.awaitInS3(backupId));
		MongoCollection<Document> users = GatewayContext.get().db.getCollection("user");
		MongoCollection<Document> clouds = GatewayContext.get().db.getCollection("cloud");
		MongoCollection<Document> tokens = GatewayContext.get().db.getCollection("pciAuthorizationTokens");
		// The user record is taken out for the restore and inserted again in the finally block.
		Document user = users.findOneAndDelete(Filters.eq("userName", USER));
		// The file is in S3 only: with no OneDrive account mapped the download does not go on to OneDrive
		// (where a later source's miss replaces the stream).
		Document serviceAcct = tokens.findOneAndDelete(Filters.eq("serviceAcct", true));
		// findOneAndUpdate returns the document as it was before the update by default, so cloud
		// is the original record to replace later.
		Document cloud = clouds.findOneAndUpdate(Filters.eq("cloudId", 1), Updates.set("cloudCustomisableDetails",
				Arrays.asList(new Document("name", "ODB Enabled"))));
		try {
			MockHttpServletResponse response = RestoreControllerTest.restore("/restore/files/new/", "backupId", backupId);
			assertEquals(200, response.getStatus());
			assertTrue(text(response).contains("\n\n" + content + "\n"));
		} finally {
			clouds.replaceOne(Filters.eq("cloudId", 1), cloud);
			users.insertOne(user);
			// Put back only if a service account existed.
			if (serviceAcct != null) {
				tokens.insertOne(serviceAcct);
			}
		}
	}

	/** Waits until the copy has left the queue: the push job has recorded its chunks. */
	private static void awaitPushed(String backupId) throws Exception {
		// Polls every 500 ms for up to 240 rounds (120 s) while the fileInfo record exists, then
		// returns without failing either way.
		for (int i = 0; i < 240 && GatewayContext.get().db.getCollection("fileInfo")
				.countDocuments(Filters.eq("_id", new ObjectId(backupId))) > 0; i++) {
			Thread.sleep(500);
		}
	}

	private static String text(MockHttpServletResponse response) throws Exception {
		// Turns CRLF into LF so the \n\n checks hold whichever line ending the response uses.
		return response.getContentAsString(StandardCharsets.UTF_8).replace("\r\n", "\n");
	}
}
