/*
 * Drives CloudSupportService through upload, download (called as restore calls it) and delete for
 * each kind of storage target, by rewriting the cloudCredentials and cloudCustomisableDetails of
 * the cloud record with cloudId 1 before each test. Before each test the hooks save that cloud
 * record and the first components record. After each test they put both back, drop the test user's
 * token records and MemoryStore's 404 marker, and reset the user's policy, so a test may change
 * any of them freely. Helpers build credentials, chunk files, BackupFile and ChunkDetail values,
 * and a download that returns null when no target yields the chunk.
 */
package com.pg.service.impl;

import static com.mongodb.client.model.Filters.eq;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.google.common.util.concurrent.RateLimiter;
import com.mongodb.client.MongoCollection;
import com.pg.GatewayContext;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.listener.InitiateSettings;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.service.CloudSupportService;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;

import stubs.AzureStandIn;
import stubs.B2StandIn;
import stubs.FtpStandIn;
import stubs.GoogleDriveStandIn;
import stubs.S3StandIn;
import stubs.SharePointStandIn;
import stubs.SwiftStandIn;

/**
 * Every target CloudSupportServiceImpl writes a chunk to, reads it back from and deletes it from, with the
 * target's records added to MongoDB for the test and removed after; then the choice of targets.
 */
class CloudTargetsTest {
	static final String USER = "Cloud.Tester@Example.com";
	/**
	 * The container name the jclouds, OneDrive, Google Drive and policy tests pass; the local
	 * storage test passes its own form instead.
	 */
	static final String CONTAINER = "Cloud-46Tester-64Example-46com"; // as UploadServiceImpl names it
	/**
	 * Set on every BackupFile and ChunkDetail built here, and part of the sync restore directory
	 * in download.
	 */
	static final String DEVICE = "7c0d5e2a-1b3f-4c6d-8e9f-0a1b2c3d4e5f";
	/**
	 * A new id on each run, so the user and token records made here can be removed by it without
	 * touching seeded ones.
	 */
	static final ObjectId USER_ID = new ObjectId();

	static GatewayContext gw;
	static CloudSupportService clouds;
	static UtilDao utilDao;
	/**
	 * Per-test snapshots taken in save() and written back in restore(), so targets() and
	 * settings() never leak into the next test.
	 */
	Document savedCloud;
	Document savedComponent;
	/**
	 * The seeded service-account token that tokens(true, ...) takes out; static because tokens()
	 * is static, and put back by restore().
	 */
	static Document seededServiceAcct;

	@BeforeAll
	static void start() throws Exception {
		gw = GatewayContext.get();
		clouds = gw.root.getBean("cloudSupportService", CloudSupportService.class);
		utilDao = gw.root.getBean(UtilDao.class);
		// Inserted with policyName backupPolicy1, which restore() sets again after the policy test
		// moves the user.
		gw.db.getCollection("user").insertOne(new Document("userId", USER_ID).append("userName", USER).append("emailId", USER)
				.append("policyName", "backupPolicy1"));
	}

	@AfterAll
	static void removeUser() {
		gw.db.getCollection("user").deleteOne(eq("userId", USER_ID));
	}

	@BeforeEach
	void save() {
		savedCloud = gw.db.getCollection("cloud").find(eq("cloudId", 1)).first();
		savedComponent = gw.db.getCollection("components").find().first();
	}

	@AfterEach
	void restore() throws Exception {
		gw.db.getCollection("cloud").replaceOne(eq("cloudId", 1), savedCloud);
		// Put back by the saved record's _id, so it is the same document that save() read.
		gw.db.getCollection("components").replaceOne(eq("_id", savedComponent.get("_id")), savedComponent);
		// Removes every token record of the test user, including the ones tokens() inserted.
		gw.db.getCollection("pciAuthorizationTokens").deleteMany(eq("userId", USER_ID));
		// The seeded service account goes back only after the test's own records are gone, so the
		// collection again holds just the one service account the code reads.
		if (seededServiceAcct != null) {
			gw.db.getCollection("pciAuthorizationTokens").insertOne(seededServiceAcct);
			seededServiceAcct = null;
		}
		gw.db.getCollection("user").updateOne(eq("userId", USER_ID), new Document("$set", new Document("policyName", "backupPolicy1")));
		// The marker the no-target test expects; cleared here so it does not carry into later
		// tests.
		MemoryStore.delete("404_" + USER);
	}

	@ParameterizedTest
	@ValueSource(strings = { "s3", "azureblob", "b2", "openstack-swift" })
	void jcloudsStoreTakesAChunkGivesItBackAndDeletesIt(String provider) throws Exception {
		// Arguments are cloudName, provider, identity, credential, endpoint, container: only s3
		// gives an endpoint, and only s3 and b2 name a bucket.
		Map<String, Document> credentials = Map.of(
				"s3", credential("s3", "s3", S3StandIn.IDENTITY, S3StandIn.CREDENTIAL, S3StandIn.ENDPOINT, "privacygateway"),
				"azureblob", credential("azure", "azureblob", AzureStandIn.ACCOUNT, AzureStandIn.KEY, null, null),
				"b2", credential("b2", "b2", B2StandIn.ACCOUNT_ID, B2StandIn.APPLICATION_KEY, null, "pg-b2-bucket"),
				"openstack-swift", credential("swift", "openstack-swift", SwiftStandIn.IDENTITY, SwiftStandIn.CREDENTIAL, null, null));
		// One credential and no feature entries, so the parameter's store is the only target.
		targets(List.of(credentials.get(provider)));
		File chunk = chunk(provider);

		// paced as the push job paces it (one permit per KiB), a chunk under 1 KiB included
		assertTrue(clouds.uploadToCloud(cloud(), CONTAINER, chunk, USER, false, "", RateLimiter.create(1024), backupFile(), "pg1")
				.isUploadStatus());
		// A backup read (sync false, no storage path) must give back exactly the bytes written.
		assertArrayEquals(Files.readAllBytes(chunk.toPath()), download(chunk.getName(), CONTAINER, null, false));
		// The detail carries CONTAINER, the user and the device, with a null storage path, as for
		// the download.
		assertTrue(clouds.deleteFromCloud(cloud(), CONTAINER, chunk.getName(), USER, false, detail(chunk.getName(), null)).isDeleteStatus());
		// Once deleted, no target gives the chunk, so the helper returns null.
		assertNull(download(chunk.getName(), CONTAINER, null, false));

		// a sync chunk is kept at the container's root and read from there
		assertTrue(clouds.uploadToCloud(cloud(), null, chunk, USER, true, "", null, backupFile(), "pg1").isUploadStatus());
		// A sync upload passes a null container; it is read back under the container name
		// Vaultline and into the sync restore directory.
		assertArrayEquals(Files.readAllBytes(chunk.toPath()), download(chunk.getName(), "Vaultline", null, true));
	}

	@Test
	void localStorageReadsAndDeletesWhereUploadWrote() throws Exception {
		// A fresh folder under the data directory, passed as the filesystem credential's
		// endPointUrl.
		File base = Files.createTempDirectory(gw.dataDir.toPath(), "local").toFile();
		targets(List.of(credential("localStorage", "filesystem", null, null, base.getPath(), null)));
		String container = "Cloud-Tester-Example-com"; // UploadServiceImpl's name when local storage is on
		File chunk = chunk("local");

		// The storage path this upload reports is what the download and delete below must use to
		// find the chunk.
		FileStatusElement backup = clouds.uploadToCloud(cloud(), container, chunk, USER, false, "", null, backupFile(), "pg1");
		assertTrue(backup.isUploadStatus());
		assertArrayEquals(Files.readAllBytes(chunk.toPath()), download(chunk.getName(), container, backup.getCloudStoragePath(), false));
		ChunkDetail detail = detail(chunk.getName(), backup.getCloudStoragePath());
		// detail() always sets CONTAINER; local storage needs the container the upload used.
		detail.setContainerName(container);
		assertTrue(clouds.deleteFromCloud(cloud(), container, chunk.getName(), USER, false, detail).isDeleteStatus());
		assertNull(download(chunk.getName(), container, backup.getCloudStoragePath(), false));

		FileStatusElement sync = clouds.uploadToCloud(cloud(), null, chunk, USER, true, "", null, backupFile(), "pg1");
		// The sync copy is read at the path its own upload returned, not the backup's path.
		assertArrayEquals(Files.readAllBytes(chunk.toPath()), download(chunk.getName(), "Vaultline", sync.getCloudStoragePath(), true));
	}

	@Test
	void ftpCopyOfASyncChunkIsReadWhenTheStoreLacksIt() throws Exception {
		// The folder the /sync-ftp upload path lands in on the FTP server's disk; it must exist
		// before the upload.
		new File(FtpStandIn.root, "sync-ftp").mkdirs();
		// Turns sync FTP on and points it at the local FTP server; settings() also reloads the
		// component properties.
		settings(Map.of("syncFtpEnabled", "true", "ftpHost", "127.0.0.1", "ftpPort", String.valueOf(FtpStandIn.PORT), "ftpUser",
				FtpStandIn.USER, "ftpPwd", FtpStandIn.PASSWORD, "syncUploadPath", "/sync-ftp"));
		try {
			File chunk = chunk("ftp");
			assertTrue(clouds.uploadToCloud(cloud(), null, chunk, USER, true, "", null, backupFile(), "pg1").isUploadStatus());
			// heldOpen reads /proc/self/fd, so this check needs a Linux JVM.
			assertFalse(heldOpen(chunk.getName()), "the chunk sent is still open");
			// The file on the FTP server's disk must match the chunk byte for byte.
			assertArrayEquals(Files.readAllBytes(chunk.toPath()), Files.readAllBytes(new File(FtpStandIn.root, "sync-ftp/" + chunk.getName()).toPath()));
			// Its result is not asserted; the download below must still find the bytes, here in
			// the FTP copy.
			clouds.deleteFromCloud(cloud(), null, chunk.getName(), USER, true, detail(chunk.getName(), null));
			assertArrayEquals(Files.readAllBytes(chunk.toPath()), download(chunk.getName(), "Vaultline", null, true));
			assertFalse(heldOpen(chunk.getName()), "the copy fetched is still open");

			// Only the password changes; with FTP refusing the login the sync upload must report
			// failure.
			settings(Map.of("ftpPwd", "not-the-password"));
			assertFalse(clouds.uploadToCloud(cloud(), null, chunk, USER, true, "", null, backupFile(), "pg1").isUploadStatus());
		} finally {
			// Puts FTP back off with the right password; restore() then also puts the whole
			// components record back.
			settings(Map.of("syncFtpEnabled", "false", "syncUploadPath", "", "ftpPwd", FtpStandIn.PASSWORD));
		}
	}

	@Test
	void oneDriveForBusinessCreatesTheLibraryRefreshesTheTokenAndRoundTrips() throws Exception {
		// An expired service-account token; a proxy with no proxy user is not used, as for every other call.
		tokens(true, "ONEDRIVE", SharePointStandIn.URL);
		// No credentials and just the ODB Enabled entry, so OneDrive for Business is the only
		// target.
		targets(List.of(), "ODB Enabled");
		// Host, port 1 and password but no proxy user.
		PCHelperConstant.setProxyHost("127.0.0.1");
		PCHelperConstant.setProxyPort("1");
		PCHelperConstant.setProxyPassword("secret");
		try {
			File chunk = chunk("odb");
			FileStatusElement status = clouds.uploadToCloud(cloud(), CONTAINER, chunk, USER, false, "", null, backupFile(), "pg1");
			assertTrue(status.isUploadStatus());
			// Exactly one file in the upload's folder for this device after one upload.
			assertTrue(clouds.getCountOfFilesInFolder(cloud(), status.getCloudStoragePath(), DEVICE, USER) == 1);
			ChunkDetail detail = detail(chunk.getName(), status.getCloudStoragePath());
			detail.setEncodedName(status.getFileId()); // as UploadServiceImpl records it
			// Uses the overload that takes the detail, so the recorded file id goes into
			// downloadFile.
			assertArrayEquals(Files.readAllBytes(chunk.toPath()), download(chunk.getName(), CONTAINER, status.getCloudStoragePath(), false, detail));
			assertTrue(clouds.deleteFromCloud(cloud(), CONTAINER, chunk.getName(), USER, false, detail).isDeleteStatus());
			// The folder is empty again after the delete.
			assertTrue(clouds.getCountOfFilesInFolder(cloud(), status.getCloudStoragePath(), DEVICE, USER) == 0);
		} finally {
			// Cleared so later tests in the JVM see no proxy settings.
			PCHelperConstant.setProxyHost(null);
			PCHelperConstant.setProxyPort(null);
			PCHelperConstant.setProxyPassword(null);
		}
	}

	@Test
	void googleDriveChosenByItsFeatureEntryAloneRefreshesTheTokenAndRoundTrips() throws Exception {
		// Sends Google Drive and token calls to GoogleDriveStandIn; both are blanked in the
		// finally block.
		settings(Map.of("googleDriveRootUrl", GoogleDriveStandIn.ROOT_URL, "googleTokenUrl", GoogleDriveStandIn.TOKEN_URL));
		try {
			// A user token (not a service account) for GOOGLE_DRIVE, with no SharePoint URL.
			tokens(false, "GOOGLE_DRIVE", null);
			targets(List.of(), "google drive enabled"); // entry names are matched ignoring case
			File chunk = chunk("gd");
			FileStatusElement status = clouds.uploadToCloud(cloud(), CONTAINER, chunk, USER, false, "", null, backupFile(), "pg1");
			assertTrue(status.isUploadStatus());
			String fileId = status.getFileId(); // the chunk's name from here on
			assertArrayEquals(Files.readAllBytes(chunk.toPath()), download(fileId, CONTAINER, status.getCloudStoragePath(), false));
			// Delete addresses the chunk by file id with a null storage path.
			assertTrue(clouds.deleteFromCloud(cloud(), CONTAINER, fileId, USER, false, detail(fileId, null)).isDeleteStatus());
			// After the delete the chunk cannot be read at its storage path either.
			assertNull(download(fileId, CONTAINER, status.getCloudStoragePath(), false));
		} finally {
			settings(Map.of("googleDriveRootUrl", "", "googleTokenUrl", ""));
		}
	}

	@Test
	void googleDriveUploadWhoseTokenRefreshIsRefusedFailsInsteadOfThrowing() throws Exception {
		settings(Map.of("googleDriveRootUrl", GoogleDriveStandIn.ROOT_URL, "googleTokenUrl", GoogleDriveStandIn.TOKEN_URL));
		try {
			// Built by hand and sent straight to GoogleDriveUtil, so nothing in MongoDB backs this
			// token.
			PciAuthorizationTokenElement token = new PciAuthorizationTokenElement();
			token.setUserName(USER);
			token.setAccessToken("expired-" + UUID.randomUUID());
			token.setRefreshToken("revoked-" + UUID.randomUUID()); // held by no record: the token endpoint answers 400
			token.setClientId("client-GOOGLE_DRIVE");
			token.setClientSecret("secret");
			// A refused refresh must come back as a status with upload false rather than an
			// exception.
			FileStatusElement status = GoogleDriveUtil.getInstance().uploadToGD(token, false, new FileStatusElement(), chunk("gd"), "");
			assertFalse(status.isUploadStatus());
		} finally {
			settings(Map.of("googleDriveRootUrl", "", "googleTokenUrl", ""));
		}
	}

	@Test
	void theUsersPolicyCredentialIsWrittenToAsWellAndReadFirst() throws Exception {
		// A policy whose single credential names the bucket policy-bucket.
		gw.db.getCollection("backupPolicy").insertOne(new Document("policyName", "policyWithStore").append("cloudCredentials",
				credential("s3", "s3", S3StandIn.IDENTITY, S3StandIn.CREDENTIAL, S3StandIn.ENDPOINT, "policy-bucket")));
		// Moves the test user to that policy; restore() sets backupPolicy1 again.
		gw.db.getCollection("user").updateOne(eq("userId", USER_ID), new Document("$set", new Document("policyName", "policyWithStore")));
		try {
			// The cloud's own credential writes to the bucket privacygateway.
			targets(List.of(credential("s3", "s3", S3StandIn.IDENTITY, S3StandIn.CREDENTIAL, S3StandIn.ENDPOINT, "privacygateway")));
			File chunk = chunk("policy");
			assertTrue(clouds.uploadToCloud(cloud(), CONTAINER, chunk, USER, false, "", null, backupFile(), "pg1").isUploadStatus());
			// S3StandIn keeps objects as files under <dataDir parent>/s3/<bucket>/<user>/<chunk
			// name>.
			File s3 = new File(gw.dataDir.getParentFile(), "s3");
			File inCloudBucket = new File(s3, "privacygateway/" + USER + "/" + chunk.getName());
			File inPolicyBucket = new File(s3, "policy-bucket/" + USER + "/" + chunk.getName());
			// One upload lands in both buckets.
			assertTrue(inCloudBucket.exists() && inPolicyBucket.exists());
			assertNotNull(download(chunk.getName(), CONTAINER, null, false));
			assertTrue(inPolicyBucket.delete());
			// The copy in the cloud's bucket is still there, yet once the policy bucket's copy is
			// gone the download gives null.
			assertNull(download(chunk.getName(), CONTAINER, null, false));
		} finally {
			gw.db.getCollection("backupPolicy").deleteOne(eq("policyName", "policyWithStore"));
		}
	}

	@Test
	void withNoTargetAtAllTheUploadFailsAndTheUserIsHeldBack() throws Exception {
		// No credentials and only a feature entry that picks no target.
		targets(List.of(), "Some Other Feature");
		assertFalse(clouds.uploadToCloud(cloud(), CONTAINER, chunk("none"), USER, false, "", null, backupFile(), "pg1").isUploadStatus());
		// A failed upload with no target leaves a 404_<user> entry in MemoryStore.
		assertNotNull(MemoryStore.get("404_" + USER));
	}

	// ---- helpers ----

	/** Whether this JVM holds a file of that name open (its descriptors in /proc). */
	static boolean heldOpen(String name) throws Exception {
		// Each entry is a symbolic link to the file a descriptor has open; the stream is closed by
		// try-with-resources.
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptors.anyMatch(fd -> {
				try {
					// Matches on part of the path, which works because chunk names carry random
					// characters.
					return Files.readSymbolicLink(fd).toString().contains(name);
				} catch (Exception gone) {
					// A descriptor can close between listing and reading its link; it then counts
					// as not open.
					return false;
				}
			});
		}
	}

	/**
	 * Field names as the cloud and backupPolicy records store them; null values are stored as null
	 * fields.
	 */
	static Document credential(String cloudName, String provider, String identity, String credential, String endpoint,
			String container) {
		return new Document("cloudName", cloudName).append("provider", provider).append("identity", identity)
				.append("credential", credential).append("endPointUrl", endpoint).append("containerName", container);
	}

	/**
	 * Replaces both target fields of cloud 1 at once; with no feature names
	 * cloudCustomisableDetails becomes an empty list.
	 */
	static void targets(List<Document> credentials, String... features) {
		List<Document> entries = new java.util.ArrayList<>();
		for (String feature : features) {
			entries.add(new Document("name", feature));
		}
		gw.db.getCollection("cloud").updateOne(eq("cloudId", 1), new Document("$set",
				new Document("cloudCredentials", credentials).append("cloudCustomisableDetails", entries)));
	}

	/**
	 * A token record for the test user (or the service account) whose access token has expired. The code reads
	 * one service account per cloud: the seeded one is set aside until the test ends.
	 */
	static void tokens(boolean serviceAcct, String type, String sharePointUrl) {
		// Takes out one service-account record, whichever comes first; null when there is none,
		// and restore() then inserts nothing.
		if (serviceAcct) {
			seededServiceAcct = gw.db.getCollection("pciAuthorizationTokens").findOneAndDelete(eq("serviceAcct", true));
		}
		// The access token differs on each call; the other fields follow fixed forms built from
		// USER_ID, type and cloud1.
		gw.db.getCollection("pciAuthorizationTokens").insertOne(new Document("userId", USER_ID).append("userName", USER)
				.append("serviceAcct", serviceAcct).append("cloudName", "cloud1").append("cloudStorageType", type)
				.append("accessToken", "expired-" + UUID.randomUUID()).append("refreshToken", "refresh-" + USER_ID)
				.append("clientId", "client-" + type).append("clientSecret", "secret").append("sharePointUrl", sharePointUrl)
				.append("accountId", USER));
	}

	/** Component properties, loaded as at start. */
	static void settings(Map<String, String> properties) throws Exception {
		MongoCollection<Document> components = gw.db.getCollection("components");
		Document set = new Document();
		// Dotted keys set only the named properties inside componentsProperties and leave the rest
		// as they are.
		properties.forEach((key, value) -> set.append("componentsProperties." + key, value));
		components.updateOne(eq("componentName", "PG1"), new Document("$set", set));
		// Reloads the component properties so the running code sees the new values without a
		// restart.
		gw.root.getBean(InitiateSettings.class).initiateComponentProperty();
	}

	static Cloud cloud() {
		// Read afresh on each call, so a change made by targets() shows at once.
		return utilDao.getCloud(1);
	}

	static File chunk(String target) throws Exception {
		// Each chunk gets its own temp folder under the data directory.
		File dir = Files.createTempDirectory(gw.dataDir.toPath(), "chunks").toFile();
		// Name is the target plus 8 UUID characters plus .enc; chunk("s3") gives a 14-character
		// name such as s3 + 8 chars + .enc.
		File chunk = new File(dir, target + UUID.randomUUID().toString().substring(0, 8) + ".enc");
		// The random UUID makes the bytes differ between chunks, so a stale copy cannot pass a
		// byte comparison.
		Files.write(chunk.toPath(), ("encrypted bytes for " + target + " " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
		return chunk;
	}

	static BackupFile backupFile() {
		BackupFile file = new BackupFile();
		// A new id on each call; device and path are fixed.
		file.setId(new ObjectId().toString());
		file.setDeviceUUID(DEVICE);
		file.setFilePath("/docs/a.txt");
		return file;
	}

	static ChunkDetail detail(String cloudChunkName, String cloudStoragePath) {
		ChunkDetail detail = new ChunkDetail();
		detail.setCloudChunkName(cloudChunkName);
		detail.setCloudStoragePath(cloudStoragePath);
		// Always CONTAINER; a test using another container sets it afterwards.
		detail.setContainerName(CONTAINER);
		detail.setUserName(USER);
		detail.setDeviceUUID(DEVICE);
		return detail;
	}

	static byte[] download(String name, String container, String storagePath, boolean sync) throws Exception {
		return download(name, container, storagePath, sync, detail(name, storagePath));
	}

	/** downloadFile as restore calls it; null when no target gives the chunk. */
	static byte[] download(String name, String container, String storagePath, boolean sync, ChunkDetail detail)
			throws Exception {
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setFileName(name);
		chunkFile.setCloudStoragePath(storagePath);
		// A sync read goes to the configured default sync path for cloud1 followed by the device
		// and /tempdownloadsync; a backup read goes to a new temp folder.
		String restoreDir = sync ? PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath("cloud1") + DEVICE + "/tempdownloadsync"
				: Files.createTempDirectory(gw.dataDir.toPath(), "restore").toString();
		// USER is passed both as the user and as the final user argument.
		BufferedInputStream in = clouds.downloadFile(cloud(), restoreDir, name, USER, DEVICE, container, chunkFile, sync,
				backupFile(), new FileStatusElement(), USER, detail);
		if (in == null) {
			return null;
		}
		// The stream is read fully and closed here.
		try (in) {
			return in.readAllBytes();
		}
	}
}
