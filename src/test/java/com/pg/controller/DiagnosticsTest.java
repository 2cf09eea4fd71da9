/*
 * Checks the two diagnostic endpoints of cloud1 through the shared GatewayContext: the demo upload
 * writes its body to a fixed file, and the folder check walks a OneDrive library in
 * SharePointStandIn and writes a report file. The setup makes the report directory; the teardown
 * removes the files, and the directories only when this class created them. The folder test also
 * swaps in its own service-account token record and puts the seeded one back afterwards.
 */
package com.pg.controller;

import static com.mongodb.client.model.Filters.eq;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.pg.GatewayContext;

import stubs.SharePointStandIn;

/**
 * The two diagnostics. Both write to the fixed paths the code names under /zallavia/ (created here when missing,
 * as an installation would have it).
 */
class DiagnosticsTest {
	static final File ZALLAVIA = new File("/zallavia");
	static final File DEMO = new File(ZALLAVIA, "temp.tmp");
	static final File REPORT = new File(ZALLAVIA, "reports/odbCheck.log");
	static boolean created;
	static GatewayContext gw;

	@BeforeAll
	static void start() throws Exception {
		gw = GatewayContext.get();
		// Recorded before mkdirs creates anything, so clean() only removes directories this class
		// made.
		created = !ZALLAVIA.exists();
		REPORT.getParentFile().mkdirs();
	}

	@AfterAll
	static void clean() {
		// File.delete does not throw, so a file that was never written is simply skipped; a
		// directory is removed only if it is empty.
		DEMO.delete();
		REPORT.delete();
		if (created) {
			REPORT.getParentFile().delete();
			ZALLAVIA.delete();
		}
	}

	@Test
	void demoFileBodyGoesToTheFixedPathAndTheNextReplacesIt() throws Exception {
		assertEquals(200, post("/cloud/cloud1/upload/demoFile", "a first speed test body".getBytes(StandardCharsets.UTF_8)));
		assertEquals("a first speed test body", Files.readString(DEMO.toPath()));
		// The second body replaces the first file outright rather than being appended to it.
		assertEquals(200, post("/cloud/cloud1/upload/demoFile", "second".getBytes(StandardCharsets.UTF_8)));
		assertEquals("second", Files.readString(DEMO.toPath()));
	}

	@Test
	void odbFolderCheckReportsEachFolderOverFiveThousandItems() throws Exception {
		// The service account's token has expired: the walk refreshes it first. The code reads one service
		// account per cloud: the seeded one is set aside meanwhile.
		Document seeded = gw.db.getCollection("pciAuthorizationTokens").findOneAndDelete(eq("serviceAcct", true));
		gw.db.getCollection("pciAuthorizationTokens").insertOne(new Document("serviceAcct", true).append("userId", new ObjectId()).append("cloudName", "cloud1")
				.append("cloudStorageType", "ONEDRIVE").append("accessToken", "expired").append("refreshToken", "diag-refresh")
				.append("clientId", "diag-client").append("sharePointUrl", SharePointStandIn.URL));
		try {
			HttpClient http = HttpClient.newHttpClient();
			// The test gets its own token with the same refresh grant the gateway will use, to
			// build the folders.
			String token = Document.parse(http.send(HttpRequest.newBuilder(URI.create(SharePointStandIn.URL + "/oauth2/token"))
					.POST(HttpRequest.BodyPublishers.ofString("grant_type=refresh_token&client_id=diag-client&refresh_token=diag-refresh"))
					.build(), HttpResponse.BodyHandlers.ofString()).body()).getString("access_token");
			String library = "/personal/user1_example_com/Documents";
			String api = SharePointStandIn.URL + "/personal/user1_example_com/_api/web/GetFolderByServerRelativeUrl('";
			// Creates PB under the library, dev1 under PB, and 1 under PB/dev1: an empty folder
			// adds PB, a folder ending in PB adds dev1, and any other adds 1.
			for (String folder : new String[] { "", "/PB", "/PB/dev1" }) {
				send(http, token, api + library + folder + "')/Folders/add('" + (folder.isEmpty() ? "PB" : folder.endsWith("PB") ? "dev1" : "1") + "')");
			}
			// One file in dev1, far under the limit, so the report finds nothing.
			send(http, token, api + library + "/PB/dev1')/Files/add(overwrite=false,url='only')");
			assertEquals("No counterfeit found", report());

			// i runs from 0 to 5000 inclusive, so 5001 files, one over the 5000 limit.
			for (int i = 0; i <= 5000; i++) {
				send(http, token, api + library + "/PB/dev1/1')/Files/add(overwrite=false,url='chunk" + i + "')");
			}
			// The report names the user, the folder's server-relative path and its item count.
			assertEquals("user1@example.com Path ('" + library + "/PB/dev1/1' count 5001\n", report());
		} finally {
			// The record with the test's refresh token is removed before the seeded account is
			// restored, so the code reads only one service account per cloud.
			gw.db.getCollection("pciAuthorizationTokens").deleteOne(eq("refreshToken", "diag-refresh"));
			if (seeded != null) {
				gw.db.getCollection("pciAuthorizationTokens").insertOne(seeded);
			}
		}
	}

	private static String report() throws Exception {
		// Each run writes the whole report file again; the body is empty.
		assertEquals(200, post("/cloud/cloud1/checkODBFolders", new byte[0]));
		return Files.readString(REPORT.toPath());
	}

	private static int post(String path, byte[] body) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		request.setContent(body);
		return gw.perform(request).getStatus();
	}

	private static void send(HttpClient http, String token, String url) throws Exception {
		HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + token)
				.POST(HttpRequest.BodyPublishers.ofString("x")).build(), HttpResponse.BodyHandlers.ofString());
		// Each call to SharePoint must answer 200; the URL is included in the failure message.
		assertEquals(200, response.statusCode(), url);
	}
}
