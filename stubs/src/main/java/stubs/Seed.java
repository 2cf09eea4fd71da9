package stubs;

import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;

/**
 * Loads the seed records: each file seed/&lt;collection&gt;.json is one JSON array (MongoDB extended
 * JSON) inserted into that collection, with the token @DATA@ replaced by the data folder's path and @S3@, @CENTRAL@, @GRAPH@, @LIVE@ and @SHAREPOINT@ by the
 * addresses of those stand-ins.
 */
public class Seed {

	public static final String DATA_TOKEN = "@DATA@";

	public static void load(MongoDatabase db, File seedDir, String dataDir) throws IOException {
		File[] files = seedDir.listFiles((dir, name) -> name.endsWith(".json"));
		if (files == null) {
			throw new IOException("No seed folder " + seedDir);
		}
		Arrays.sort(files);
		for (File file : files) {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(DATA_TOKEN, dataDir)
					.replace("@S3@", S3StandIn.ENDPOINT).replace("@CENTRAL@", CentralStandIn.URL)
					.replace("@GRAPH@", GraphStandIn.URL)
					.replace("@LIVE@", LiveStandIn.URL)
					.replace("@SHAREPOINT@", SharePointStandIn.URL);
			List<Document> records = Document.parse("{\"a\": " + text + "}").getList("a", Document.class);
			if (!records.isEmpty()) {
				db.getCollection(file.getName().substring(0, file.getName().length() - ".json".length())).insertMany(records);
			}
		}
	}
}
