package com.zallavia.cloudbackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.pg.GatewayContext;

import stubs.CentralStandIn;
import stubs.GraphStandIn;

/**
 * The OneDrive backup worker, started with the program's own context: it takes the batches of the
 * OneDrive policies from MongoDB, downloads their items from the Graph stand-in and backs them up.
 */
class OneDriveBackupWorkerTest {

	private static final String DRIVE = "b!Qm9uZURyaXZlMQ";
	private static final String USER = "oduser1@example.com";
	private static GatewayContext gateway;
	private static MongoDatabase db;

	@BeforeAll
	static void startTheProgram() throws Exception {
		gateway = GatewayContext.get();
		db = gateway.db;
	}

	@Test
	void theSeededBatchIsBackedUpFromTheDriveAndCompleted() throws Exception {
		String batchId = "65f000000000000000001605";
		Document batch = await(() -> db.getCollection("backupBatch").find(Filters.and(Filters.eq("_id", new ObjectId(batchId)),
				Filters.eq("status", "COMPLETED"))).first());
		assertEquals("2/2", batch.getString("uploadedFiles"));
		for (String name : new String[] { "report.txt", "budget.csv" }) {
			Document image = db.getCollection("backUpImage").find(Filters.and(Filters.eq("deviceUUID", DRIVE),
					Filters.eq("fileName", name))).first();
			for (File chunk : chunks(image, batchId).values()) {
				assertTrue(chunk.isFile(), chunk.getPath());
			}
		}
		assertEquals(0, db.getCollection("driveFileInfo").countDocuments(Filters.eq("backupBatchId", batchId)));
		assertEquals(0, db.getCollection("odBackupBatch").countDocuments(Filters.eq("_id", new ObjectId(batchId))));
		assertTrue(mails("first-backup-completed").stream().anyMatch(body -> USER.equals(body.getString("actionOn"))));
	}

	@Test
	void aStoppedBatchIsAbortedAndDroppedAndAPausedOneKeptForLater() throws Exception {
		ObjectId stopped = queueBatch(USER, DRIVE, "odPolicy1", "1207", "01ODB16STOP");
		ObjectId paused = queueBatch(USER, DRIVE, "odPolicy1", "1992", "01ODB16PAUSE");
		try {
			Document stop = await(() -> batchWithStatus(stopped, "ABORTED"));
			assertEquals("1207", stop.getString("errorCode"));
			assertEquals(0, db.getCollection("odBackupBatch").countDocuments(Filters.eq("_id", stopped)));
			assertEquals(0, db.getCollection("driveFileInfo").countDocuments(Filters.eq("backupBatchId", stopped.toString())));

			Document pause = await(() -> batchWithStatus(paused, "PAUSED"));
			assertEquals("1992", pause.getString("errorCode"));
			assertEquals("PAUSED", db.getCollection("odBackupBatch").find(Filters.eq("_id", paused)).first().getString("status"));
			assertEquals(1, db.getCollection("driveFileInfo").countDocuments(Filters.eq("backupBatchId", paused.toString())));
			assertEquals(0, db.getCollection("backUpImage").countDocuments(Filters.in("odItemId", "01ODB16STOP", "01ODB16PAUSE")));
		} finally {
			db.getCollection("odBackupBatch").deleteOne(Filters.eq("_id", paused));
			db.getCollection("driveFileInfo").deleteMany(Filters.eq("backupBatchId", paused.toString()));
		}
	}

	/**
	 * A user over the quota of their OneDrive policy: each of their batches stops at the first item
	 * with the limit mail, also on a drive the gateway has no device record (so no overview) for.
	 */
	@Test
	void aUserOverTheOffice365QuotaStopsTheBatchWithItsMail() throws Exception {
		String user = "odquota@example.com";
		String drive = "b!UXVvdGFEcml2ZTE2";
		db.getCollection("oneDriveBackupPolicy").insertOne(new Document("policyName", "odPolicyQuota").append("userSizeAllowed", 1L));
		db.getCollection("user").insertOne(new Document("userName", user).append("policyName", "odPolicyQuota")
				.append("storageUtilized", 2048L));
		db.getCollection("device").insertOne(new Document("deviceUUID", drive).append("deviceName", "OneDrive").append("userName", user));
		ObjectId known = queueBatch(user, drive, "odPolicyQuota", null, "01ODB16QUOTA1");
		ObjectId unknown = queueBatch(user, "b!Tm9EZXZpY2UxNg", "odPolicyQuota", null, "01ODB16QUOTA2");
		try {
			Document stopped = await(() -> batchWithStatus(known, "STOPPED"));
			assertEquals("1981", stopped.getString("errorCode"));
			for (ObjectId batch : new ObjectId[] { known, unknown }) {
				await(() -> db.getCollection("odBackupBatch").countDocuments(Filters.eq("_id", batch)) == 0 ? true : null);
				assertEquals(0, db.getCollection("driveFileInfo").countDocuments(Filters.eq("backupBatchId", batch.toString())));
			}
			assertEquals(0, db.getCollection("backUpImage").countDocuments(Filters.regex("odItemId", "^01ODB16QUOTA")));
			assertEquals(2, mails("backup-limit-reached").stream().filter(body -> user.equals(body.getString("actionOn"))).count());
		} finally {
			db.getCollection("oneDriveBackupPolicy").deleteOne(Filters.eq("policyName", "odPolicyQuota"));
			db.getCollection("user").deleteOne(Filters.eq("userName", user));
			db.getCollection("device").deleteOne(Filters.eq("deviceUUID", drive));
		}
	}

	/**
	 * Two items with the same bytes keep a chunk file each, recorded under its own name; an item
	 * the drive no longer has, or whose download breaks off, is not backed up, nor counted as uploaded;
	 * no downloaded temp file stays behind.
	 */
	@Test
	void sameContentGetsItsOwnChunkAndAMissingOrCutItemIsNotBackedUp() throws Exception {
		for (String item : new String[] { "01ODB16SAME1", "01ODB16SAME2", "01ODB26CUT" }) {
			Files.writeString(new File(GraphStandIn.drives, DRIVE + "/" + item).toPath(), "The same bytes in two files\n");
		}
		ObjectId batchId = queueBatch(USER, DRIVE, "odPolicy1", null, "01ODB16SAME1", "01ODB16SAME2", "01ODB16GONE",
				"01ODB26CUT");
		assertEquals("2/4", await(() -> batchWithStatus(batchId, "COMPLETED")).getString("uploadedFiles"));
		Map<String, File> chunks = new HashMap<>();
		for (String item : new String[] { "01ODB16SAME1", "01ODB16SAME2" }) {
			chunks.putAll(chunks(db.getCollection("backUpImage").find(Filters.eq("odItemId", item)).first(), batchId.toString()));
		}
		assertEquals(2, chunks.size());
		assertTrue(chunks.values().stream().allMatch(File::isFile));
		assertEquals(0, db.getCollection("backUpImage").countDocuments(Filters.in("odItemId", "01ODB16GONE", "01ODB26CUT")));
		assertEquals(0, db.getCollection("fileInfo").countDocuments(Filters.and(Filters.eq("batchId", batchId.toString()),
				Filters.eq("fileName", "01ODB16GONE.txt"))));
		String[] left = new File(gateway.dataDir, "mnt/tempchunk/" + batchId).list();
		assertEquals(0, left == null ? 0 : left.length);
	}

	/** Where the default locale writes a decimal comma, a batch is backed up all the same. */
	@Test
	void aBatchIsBackedUpUnderADecimalCommaLocale() throws Exception {
		Files.writeString(new File(GraphStandIn.drives, DRIVE + "/01ODB16COMMA").toPath(), "Backed up under a decimal comma\n");
		Locale before = Locale.getDefault(Locale.Category.FORMAT);
		Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
		try {
			ObjectId batchId = queueBatch(USER, DRIVE, "odPolicy1", null, "01ODB16COMMA");
			assertEquals("1/1", await(() -> batchWithStatus(batchId, "COMPLETED")).getString("uploadedFiles"));
		} finally {
			Locale.setDefault(Locale.Category.FORMAT, before);
		}
	}

	/** Runs the program in a JVM of its own (the worker is one per JVM), closes its context, and waits for the worker. */
	@Test
	void theWorkerStopsWhenTheContextCloses() throws Exception {
		File log = new File("target/onedrive-worker-stop.log");
		Process program = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
				System.getProperty("java.class.path"), CloseContext.class.getName()).redirectErrorStream(true).redirectOutput(log)
				.start();
		try {
			assertTrue(program.waitFor(300, TimeUnit.SECONDS), "still running, see " + log);
			assertEquals(0, program.exitValue(), "worker threads still alive, see " + log);
		} finally {
			program.destroyForcibly();
		}
	}

	/** Starts the program, finds the worker's pool threads and timer, closes the context: exit 0 once they have all ended. */
	static class CloseContext {
		public static void main(String[] args) throws Exception {
			GatewayContext program = null;
			try {
				program = GatewayContext.get();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(2); // the stand-ins started so far would keep the JVM alive
			}
			Set<Thread> worker = new HashSet<>();
			for (int i = 0; i < 120 && worker.size() < 5; i++) {
				Thread.getAllStackTraces().forEach((thread, stack) -> {
					if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(StorageService.class.getName()))) {
						worker.add(thread);
					}
				});
				Thread.sleep(250);
			}
			program.root.close();
			long end = System.currentTimeMillis() + 90000;
			for (Thread thread : worker) {
				thread.join(Math.max(1, end - System.currentTimeMillis()));
			}
			System.out.println("Worker threads " + worker + ", alive after close: " + worker.stream().filter(Thread::isAlive).count());
			System.exit(worker.size() == 5 && worker.stream().noneMatch(Thread::isAlive) ? 0 : 1);
		}
	}

	/**
	 * Queues a batch of FILE items (named itemId.txt) as the OneDrive server does; an error code is
	 * set on the gateway's record of the batch, as a stop or pause from the portal would.
	 */
	private static ObjectId queueBatch(String user, String drive, String policy, String errorCode, String... items) {
		ObjectId batchId = new ObjectId();
		if (errorCode != null) {
			db.getCollection("backupBatch").insertOne(new Document("_id", batchId).append("errorCode", errorCode));
		}
		for (String item : items) {
			db.getCollection("driveFileInfo").insertOne(new Document("itemId", item).append("itemName", item + ".txt")
					.append("itemPath", "/Tests").append("operation", "FILE").append("backupBatchId", batchId.toString())
					.append("userName", user).append("deviceUUID", drive).append("size", 29L).append("folder", false)
					.append("fullBackup", true));
		}
		db.getCollection("odBackupBatch").insertOne(new Document("_id", batchId).append("userName", user).append("deviceUUID", drive)
				.append("jobType", "BACKUP").append("odbPolicyName", policy).append("noOfFiles", (long) items.length));
		return batchId;
	}

	/**
	 * The chunks recorded for a backed-up item, by name, each with the file that holds it: its interim
	 * record names them while it is queued (the batch checked), and once the push job has taken it, the
	 * version records the chunks it pushed. The chunk file lies in the interim store; a pushed one may lie
	 * in the S3 stand-in alone.
	 */
	private static Map<String, File> chunks(Document image, String batchId) throws Exception {
		ObjectId id = image.getObjectId("_id");
		Document queued = db.getCollection("fileInfo").find(Filters.eq("_id", id)).first();
		List<String> names = new ArrayList<>();
		if (queued != null) {
			assertEquals(batchId, queued.getString("batchId"));
			names.addAll(queued.getList("chunkFiles", String.class));
		} else {
			for (Document pushed : db.getCollection("backUpImage").find(Filters.eq("_id", id)).first().getList("chunkFiles", Document.class)) {
				names.add(pushed.getString("fileName").replace("." + id, ""));
			}
		}
		assertTrue(!names.isEmpty(), "no chunks recorded for " + image.getString("fileName"));
		Map<String, File> chunks = new HashMap<>();
		for (String name : names) {
			File held = new File(gateway.dataDir, "mnt/cloud1/upload/" + DRIVE + "/" + batchId + "/chunk/" + name);
			File pushed = new File(gateway.dataDir.getParentFile(), "s3/privacygateway/" + USER + "/" + name + "." + id);
			chunks.put(name, held.isFile() || !pushed.isFile() ? held : pushed);
		}
		return chunks;
	}

	private static Document batchWithStatus(ObjectId batchId, String status) {
		return db.getCollection("backupBatch").find(Filters.and(Filters.eq("_id", batchId),
				Filters.eq("status", status))).first();
	}

	private static List<Document> mails(String action) throws Exception {
		String json = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(CentralStandIn.URL + "/paracloud/mails")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		List<Document> bodies = new ArrayList<>();
		for (Document mail : Document.parse("{\"a\": " + json + "}").getList("a", Document.class)) {
			if (action.equals(mail.get("body", Document.class).getString("action"))) {
				bodies.add(mail.get("body", Document.class));
			}
		}
		return bodies;
	}

	/** Polls for up to 120 s until the value is there. */
	private static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 240; i++) {
			T found = value.get();
			if (found != null) {
				return found;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("Not there after 120 s");
	}
}
