/*
 * Checks the agent restore endpoints. /restore/files/count/ puts in a count header how many files
 * a query selects, and /restore/files/ and /restore/files/new/ stream those files as text split by
 * ----PARABLUEOF, with one header block per file followed by its content. Files come from backups
 * pushed to the cloud, from a gateway that holds them (HttpsPeer, over https), or, for
 * /restore/external/file/, from the live folder beside the data folder. Records are written
 * straight into MongoDB, and shared changes are undone in finally blocks.
 */
package com.pg.controller;

import static com.pg.job.CloudUploadJobTest.DEVICE;
import static com.pg.job.CloudUploadJobTest.USER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.mongodb.client.model.Updates;
import com.pg.GatewayContext;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.job.CloudUploadJobTest;
import com.pg.service.UtilService;

import stubs.LiveStandIn;

public class RestoreControllerTest {

	@Test
	void oneBackupIdIsCountedThenStreamedBackFromTheCloud() throws Exception {
		// The ObjectId suffix keeps this content unique among tests that share the database.
		String content = "restore me " + new ObjectId();
		String backupId = CloudUploadJobTest.backUp("/home/u/restore", "one.txt", content.getBytes(StandardCharsets.UTF_8));
		// The file must reach the cloud before it is restored.
		assertNotNull(CloudUploadJobTest.awaitInS3(backupId));

		assertEquals("1", restore("/restore/files/count/", "backupId", backupId).getHeader("count"));
		MockHttpServletResponse response = restore("/restore/files/", "backupId", backupId);
		assertEquals(200, response.getStatus());
		// Line ends are normalised to \n so the expected text can be written with plain newlines.
		String stream = response.getContentAsString(StandardCharsets.UTF_8).replace("\r\n", "\n");
		assertTrue(stream.startsWith("\n----PARABLUEOF\nContent-Disposition: form-data;\nfileName:one.txt\n"
				+ "filePath:/home/u/restore\nclientModifiedTime:"), stream);
		// The header block ends with md5Checksum and count, then a blank line, then the raw
		// content.
		assertTrue(stream.contains("\nmd5Checksum:" + CloudUploadJobTest.md5(content) + "\ncount:1\n\n" + content), stream);
	}

	@Test
	void allVersionsOfAFileComeBackNewestWithItsPlainName() throws Exception {
		// A fresh path per run means only these two versions match the query.
		String path = "/home/u/versions" + new ObjectId();
		String first = CloudUploadJobTest.backUp(path, "v.txt", "first version".getBytes(StandardCharsets.UTF_8));
		assertNotNull(CloudUploadJobTest.awaitInS3(first));
		String second = CloudUploadJobTest.backUp(path, "v.txt", "second version".getBytes(StandardCharsets.UTF_8));
		assertNotNull(CloudUploadJobTest.awaitInS3(second));

		String[] query = { "filePath", path, "fileName", "v.txt", "downloadAllVersions", "true" };
		// With downloadAllVersions true, both versions are counted.
		assertEquals("2", restore("/restore/files/count/", query).getHeader("count"));
		String stream = restore("/restore/files/new/", query).getContentAsString(StandardCharsets.UTF_8).replace("\r\n", "\n");
		// The newest version goes under the plain name and the older one as v(Version-2).txt.
		int plain = stream.indexOf("fileName:v.txt\n");
		int older = stream.indexOf("fileName:v(Version-2).txt\n");
		// The required order is: the plain-name header, the second version's content, the older
		// header, then the first version's content.
		assertTrue(plain >= 0 && plain < stream.indexOf("\n\nsecond version\n") && stream.indexOf("\n\nsecond version\n") < older
				&& older < stream.indexOf("\n\nfirst version\n"), stream);

		// a version with its chunks but neither gateway nor storage place comes once, from the cloud,
		// though a known gateway also holds it
		GatewayContext gateway = GatewayContext.get();
		// Clears both location fields, so the first version's record names no holder.
		gateway.db.getCollection("backUpImage").updateOne(new Document("_id", new ObjectId(first)),
				Updates.combine(Updates.unset("gatewayName"), Updates.unset("storagePlace")));
		// Also puts a chunk for it on this gateway under the same id, and the next lines register
		// the peer as a known gateway.
		PeerGatewayControllerTest.holdFile(first, "first version".getBytes(StandardCharsets.UTF_8), "v.txt");
		Document peer = new Document("gatewayName", HttpsPeer.gatewayName());
		gateway.db.getCollection("privacyGateway").insertOne(peer);
		try {
			for (String uri : new String[] { "/restore/files/", "/restore/files/new/" }) {
				stream = restore(uri, query).getContentAsString(StandardCharsets.UTF_8).replace("\r\n", "\n");
				// indexOf equal to lastIndexOf means the content appears once, not once from the
				// cloud and again from the peer.
				assertTrue(stream.contains("\n\nfirst version") && stream.indexOf("first version") == stream.lastIndexOf("first version")
						&& !stream.contains("file is not in pg"), uri + " gave " + stream);
			}
		} finally {
			// Removes the peer so that other tests do not see an extra gateway.
			gateway.db.getCollection("privacyGateway").deleteOne(peer);
		}
	}

	@Test
	void aFolderPathGivesTheLatestVersionOfEachFileUnderIt() throws Exception {
		String path = "/home/u/folder" + new ObjectId();
		String old = CloudUploadJobTest.backUp(path, "a.txt", "old a".getBytes(StandardCharsets.UTF_8));
		assertNotNull(CloudUploadJobTest.awaitInS3(old));
		String latest = CloudUploadJobTest.backUp(path, "a.txt", "latest a".getBytes(StandardCharsets.UTF_8));
		String below = CloudUploadJobTest.backUp(path + "/sub", "b.txt", "b below".getBytes(StandardCharsets.UTF_8));
		assertNotNull(CloudUploadJobTest.awaitInS3(latest));
		assertNotNull(CloudUploadJobTest.awaitInS3(below));

		assertEquals("2", restore("/restore/files/count/", "filePath", path).getHeader("count"));
		String stream = restore("/restore/files/", "filePath", path).getContentAsString(StandardCharsets.UTF_8).replace("\r\n", "\n");
		assertTrue(stream.contains("fileName:a.txt\nfilePath:" + path + "\n") && stream.contains("\n\nlatest a"), stream);
		assertTrue(stream.contains("fileName:b.txt\nfilePath:" + path + "/sub\n") && stream.contains("\n\nb below"), stream);
		assertFalse(stream.contains("old a"), stream);
	}

	@Test
	void aFileAnotherGatewayStillHoldsComesThroughItsPeerEndpoints() throws Exception {
		String peer = HttpsPeer.gatewayName();
		for (String uri : new String[] { "/restore/files/", "/restore/files/new/" }) {
			// Each endpoint gets its own fresh id, because holdFile cannot insert the same id
			// twice.
			String backupId = new ObjectId().toHexString();
			byte[] chunk = ("held by the peer " + backupId).getBytes(StandardCharsets.UTF_8);
			PeerGatewayControllerTest.holdFile(backupId, chunk, "held.txt");
			// A hand-built record that names the peer as holder; nothing was ever pushed for this
			// id, so the content can only come from the held chunk.
			GatewayContext.get().db.getCollection("backUpImage").insertOne(new Document("_id", new ObjectId(backupId))
					.append("fileName", "held.txt").append("devicePath", "/home/u/held").append("deviceUUID", DEVICE)
					.append("userName", USER).append("gatewayName", peer).append("md5Checksum", "heldmd5")
					.append("status", "ADDED").append("folder", false).append("lastClientModifiedTime", 5L));

			String stream = restore(uri, "backupId", backupId).getContentAsString(StandardCharsets.UTF_8).replace("\r\n", "\n");
			assertTrue(stream.contains("fileName:held.txt\n") && stream.contains("\n\n" + new String(chunk, StandardCharsets.UTF_8)),
					uri + " gave " + stream);
		}
	}

	@Test
	void aChunkTheHoldingGatewayLacksComesFromTheCloudThoughItsOwnersRecordIsGone() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		String content = "lacked by the peer " + new ObjectId();
		assertNotNull(CloudUploadJobTest.awaitInS3(CloudUploadJobTest.backUp("/home/u/lacked", "lacked.txt",
				content.getBytes(StandardCharsets.UTF_8))));
		// The owner's user record is removed for this test and put back in finally.
		Document user = gateway.db.getCollection("user").findOneAndDelete(new Document("userName", USER));
		try {
			for (String uri : new String[] { "/restore/files/", "/restore/files/new/" }) {
				// the peer lists the chunk (named by its md5) but no longer has it
				String backupId = PeerGatewayControllerTest.holdFile(new ObjectId().toHexString(), new byte[0], "lacked.txt");
				gateway.db.getCollection("fileInfo").updateOne(new Document("_id", new ObjectId(backupId)),
						Updates.set("chunkFiles", Arrays.asList(CloudUploadJobTest.md5(content))));
				// The record names the peer as holder, so the content must come from the cloud
				// copy backed up above.
				gateway.db.getCollection("backUpImage").insertOne(new Document("_id", new ObjectId(backupId))
						.append("fileName", "lacked.txt").append("devicePath", "/home/u/held").append("deviceUUID", DEVICE)
						.append("userName", USER).append("gatewayName", HttpsPeer.gatewayName()).append("md5Checksum", "m")
						.append("status", "ADDED").append("folder", false).append("lastClientModifiedTime", 5L));

				String stream = restore(uri, "backupId", backupId).getContentAsString(StandardCharsets.UTF_8).replace("\r\n", "\n");
				assertTrue(stream.contains("fileName:lacked.txt\n") && stream.contains("\n\n" + content), uri + " gave " + stream);
			}
		} finally {
			gateway.db.getCollection("user").insertOne(user);
		}
	}

	@Test
	void aBackupIdThatIsNoObjectIdIsRefusedAndAnUnknownOneFindsNothing() throws Exception {
		for (String uri : new String[] { "/restore/files/", "/restore/files/new/" }) {
			// Checked on both endpoints: a malformed id gives 400, and a well-formed unknown one
			// gives 204 with an empty body.
			assertEquals(400, restore(uri, "backupId", "not-an-id").getStatus());
			MockHttpServletResponse unknown = restore(uri, "backupId", new ObjectId().toHexString());
			assertEquals(204, unknown.getStatus());
			assertEquals(0, unknown.getContentLength());
			// a file this gateway holds whose image is gone finds nothing either
			String held = PeerGatewayControllerTest.holdFile(new ObjectId().toHexString(), "no image".getBytes(StandardCharsets.UTF_8), "noimage.txt");
			assertEquals(204, restore(uri, "backupId", held).getStatus());
		}
	}

	@Test
	void aFileKeptInTheUsersOneDriveIsFetchedFromTheLiveApiAndDecrypted() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		// A device name of its own keeps these pgBackupFile records apart from those of other
		// tests.
		String device = "ext-" + new ObjectId();
		String backupId = new ObjectId().toHexString();
		// The chunk's remote file id, which is also the name of the encrypted file in the live
		// folder.
		String fileId = "file." + backupId;
		byte[] content = ("kept in OneDrive " + backupId).getBytes(StandardCharsets.UTF_8);
		File plain = Files.createTempFile("live", ".txt").toFile();
		Files.write(plain.toPath(), content);
		File live = new File(gateway.dataDir.getParentFile(), "live");
		// The same key the gateway reads, so its decryption matches this encryption.
		String saltKey = gateway.root.getBean(UtilService.class).getEncryptionKey(1, "backup");
		// Encrypts with the device as an argument and writes the result into the live folder under
		// fileId.
		gateway.root.getBean(FileEncryptionService.class).encrypt(saltKey, device, plain, new File(live, fileId));
		// The record lists one chunk by name and remote file id, and names no gateway or storage
		// place.
		gateway.db.getCollection("pgBackupFile").insertOne(new Document("_id", new ObjectId(backupId))
				.append("fileName", "kept.txt").append("filePath", "/od/kept").append("deviceUUID", device)
				.append("chunkFiles", Arrays.asList(new Document("fileName", "chunk1").append("fileId", fileId))));
		Document tokenOwner = new Document("userName", USER);
		// Points the user's sharePointUrl at LiveStandIn.URL, so the gateway's API calls go there;
		// it is unset again in finally.
		gateway.db.getCollection("pciAuthorizationTokens").updateOne(tokenOwner, Updates.set("sharePointUrl", LiveStandIn.URL));
		try {
			MockHttpServletResponse response = restore("/restore/external/file/", "backupId", backupId, "fileName",
					"kept.txt", "filePath", "/od/kept", "deviceUUID", device);
			assertEquals(200, response.getStatus());
			assertArrayEquals(content, response.getContentAsByteArray());

			// a copy recorded as a duplicate of it comes back with its chunks
			String copyId = new ObjectId().toHexString();
			gateway.db.getCollection("pgBackupFile").insertOne(new Document("_id", new ObjectId(copyId))
					.append("fileName", "copy.txt").append("filePath", "/od/kept").append("deviceUUID", device)
					.append("dedupBackupId", backupId));
			response = restore("/restore/external/file/", "backupId", copyId, "fileName", "copy.txt", "filePath", "/od/kept",
					"deviceUUID", device);
			assertEquals(200, response.getStatus());
			assertArrayEquals(content, response.getContentAsByteArray());
		} finally {
			gateway.db.getCollection("pciAuthorizationTokens").updateOne(tokenOwner, Updates.unset("sharePointUrl"));
		}
	}

	/**
	 * Sends a restore GET with cloud1, USER and DEVICE as defaults. The name/value pairs that
	 * follow are applied with setParameter, so passing "deviceUUID", device replaces DEVICE.
	 */
	public static MockHttpServletResponse restore(String uri, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.addParameter("cloudName", "cloud1");
		request.addParameter("userName", USER);
		request.addParameter("deviceUUID", DEVICE);
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		return GatewayContext.get().perform(request);
	}
}
