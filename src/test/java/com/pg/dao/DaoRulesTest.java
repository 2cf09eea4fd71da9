/*
 * Checks DAO rules directly against an in-memory MongoDB from mongo-java-server, with no gateway
 * context: each DAO is created with new and handed the shared MongoTemplate through its setter.
 * Tests cover the newest-first order of BackUpImageDao versions, optimistic locking on ChunkDetail
 * saves, and the order and content of FileDao's upload queue. The database is dropped before each
 * test, so no test sees another's documents.
 */
package com.pg.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.pg.domain.FileInfo;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Device;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The storage rules the jobs rest on, against an in-memory MongoDB.
 */
class DaoRulesTest {

	private static MongoServer server;
	private static MongoClient client;
	private static MongoTemplate mongoTemplate;

	@BeforeAll
	static void startMongo() {
		server = new MongoServer(new MemoryBackend());
		// Port 0 lets the system pick a free port, which is read back to build the client's URI.
		server.bind("127.0.0.1", 0);
		client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
		mongoTemplate = new MongoTemplate(client, "daoRulesTest");
	}

	@AfterAll
	static void stopMongo() {
		client.close();
		server.shutdown();
	}

	@BeforeEach
	void emptyDatabase() {
		// Dropping the database removes every collection, device-specific ones included.
		mongoTemplate.getDb().drop();
	}

	/** Backup takes element 0 of getVersions as the latest revision. */
	@Test
	void versionsComeNewestFirst() {
		BackUpImageDao dao = new BackUpImageDao();
		dao.setMongoTemplate(mongoTemplate);
		// The device names the collection, deviceOneImages, that its images are written to.
		mongoTemplate.getCollection("device")
				.insertOne(new Document("deviceUUID", "dev-1").append("destCollection", "deviceOneImages"));
		// Read back through the template so the DAO gets a mapped Device rather than a raw
		// document.
		Device device = mongoTemplate.findOne(new Query(), Device.class);
		// Saved out of order, 200 then 300 then 100, so the result cannot pass by insertion order
		// alone.
		for (long modified : new long[] { 200, 300, 100 }) {
			dao.saveImageToBackUp(1, image("a.txt", "C:/docs", modified), device);
		}
		// Another file in the same folder, which getVersions of a.txt must not return.
		dao.saveImageToBackUp(1, image("b.txt", "C:/docs", 400), device);

		List<BackUpImage> versions = dao.getVersions(1, "cloud", "a.txt", "C:/docs", device);

		assertEquals(Arrays.asList(300L, 200L, 100L),
				versions.stream().map(BackUpImage::getLastServerModifiedTime).collect(Collectors.toList()));
		// Nothing is written to a backUpImage collection: images go to the device's own
		// collection.
		assertEquals(0, mongoTemplate.count(new Query(), "backUpImage"));
	}

	/** Reference counts are raised concurrently: a save from a stale read must fail, for a retry. */
	@Test
	void staleChunkDetailSaveFails() {
		ExternalStorageBackupFileDao dao = new ExternalStorageBackupFileDao();
		dao.setMongoTemplate(mongoTemplate);
		ChunkDetail chunkDetail = new ChunkDetail();
		chunkDetail.setMd5("md5-1");
		chunkDetail.setUserName("alice");
		chunkDetail.setRefCount(1);
		dao.saveChunkDetail(1, chunkDetail);

		ChunkDetail first = dao.getChunkDetailForMd5(1, "md5-1", null, "alice", true, false);
		// The second read, with the user name in upper case and the last flag true, still finds
		// the same record; it is then stale once the first is saved.
		ChunkDetail second = dao.getChunkDetailForMd5(1, "md5-1", null, "ALICE", true, true);
		first.setRefCount(first.getRefCount() + 1);
		// This save succeeds and raises the stored count to 2.
		dao.saveChunkDetail(1, first);
		second.setRefCount(second.getRefCount() + 1);

		// The stale copy's save throws, so the count stays 2 rather than being overwritten with a
		// lost update.
		assertThrows(OptimisticLockingFailureException.class, () -> dao.saveChunkDetail(1, second));
		assertEquals(2, dao.getChunkDetailForMd5(1, "md5-1", null, "alice", true, false).getRefCount());
	}

	/** The push job takes the queued backup files device by device, batch by batch. */
	@Test
	void interimQueueIsReadPerDeviceAndBatch() {
		FileDao dao = new FileDao();
		dao.setMongoTemplate(mongoTemplate);
		// Saved in the order b2, a2, a1, a1Later, the reverse of the order the queue must return.
		FileInfo b2 = fileInfo("dev-B", "batch-2");
		FileInfo a2 = fileInfo("dev-A", "batch-2");
		FileInfo a1 = fileInfo("dev-A", "batch-1");
		FileInfo a1Later = fileInfo("dev-A", "batch-1");
		for (FileInfo fileInfo : Arrays.asList(b2, a2, a1, a1Later)) {
			assertEquals(true, dao.saveFileInfo(fileInfo, "cloud", "alice"));
		}
		// A sync record for the same device and batch, saved by saveFileInfoForSync;
		// getFilesForUpload still returns only the four backup records.
		FileInfo sync = fileInfo("dev-A", "batch-1");
		dao.saveFileInfoForSync(sync, "cloud", "gw");

		List<FileInfo> queued = dao.getFilesForUpload("cloud");

		// Sorted by device, then batch, and within one batch a1 before a1Later, which was created
		// and saved after it.
		assertEquals(Arrays.asList(a1.getId(), a1Later.getId(), a2.getId(), b2.getId()),
				queued.stream().map(FileInfo::getId).collect(Collectors.toList()));
		assertEquals(Arrays.asList("dev-A/batch-1", "dev-A/batch-1", "dev-A/batch-2", "dev-B/batch-2"),
				queued.stream().map(f -> f.getDeviceUUID() + "/" + f.getBatchId()).collect(Collectors.toList()));
		// The chunk list is read back as saved.
		assertEquals(a1.getChunkFiles(), queued.get(0).getChunkFiles());
		// The flag true finds the sync record and false returns null for it.
		assertEquals(sync.getId(), dao.getFileFromPG("alice", "cloud", sync.getId(), true).getId());
		assertNull(dao.getFileFromPG("alice", "cloud", sync.getId(), false));

		dao.deleteFile(a1, "cloud");
		// Deleting one queued record leaves three.
		assertEquals(3, dao.getFilesForUpload("cloud").size());
	}

	private static BackUpImage image(String fileName, String devicePath, long lastServerModifiedTime) {
		BackUpImage image = new BackUpImage();
		image.setFileName(fileName);
		image.setDevicePath(devicePath);
		// Every image helper record is saved with status MODIFIED.
		image.setStatus("MODIFIED");
		image.setLastServerModifiedTime(lastServerModifiedTime);
		return image;
	}

	private static FileInfo fileInfo(String deviceUUID, String batchId) {
		FileInfo fileInfo = new FileInfo();
		// A fresh ObjectId per record, from which the file name and both chunk names are built so
		// each is unique.
		fileInfo.setId(new ObjectId().toHexString());
		fileInfo.setDeviceUUID(deviceUUID);
		fileInfo.setBatchId(batchId);
		fileInfo.setFileName("file-" + fileInfo.getId());
		fileInfo.setChunkFiles(Arrays.asList("c1." + fileInfo.getId(), "c2." + fileInfo.getId()));
		return fileInfo;
	}
}
