/*
 * Stands in for MongoDB: mongo-java-server (in memory) on 127.0.0.1:27017 (system property stubs.mongoPort), database
 * privacygateway, loaded at start with the records a central server would have written
 * (src/main/resources/seed).
 */
package stubs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;

public class MongoStandIn {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = Integer.getInteger("stubs.mongoPort", 27017);
	public static final String DATABASE = "privacygateway";
	public static final String URI = "mongodb://" + HOST + ":" + PORT;

	public static void start(File seedDir, File dataDir) throws Exception {
		dataDir.mkdirs();
		new File(dataDir, "mnt").mkdirs();
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(HOST, PORT);
		try (MongoClient client = MongoClients.create(URI)) {
			Seed.load(client.getDatabase(DATABASE), seedDir, dataDir.getAbsolutePath());
		}
	}
}
