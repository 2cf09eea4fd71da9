/*
 * Stands in for Microsoft Graph's drive-item content download on 127.0.0.1:8083 (system property
 * stubs.graphPort), service root <URL>/v1.0: GET drives/{driveId}/items/{itemId}/content answers, as
 * Graph does, 302 to a pre-authenticated download URL of the item, or 404 itemNotFound; 401 unless the
 * bearer token is the access token of a record in the MongoDB stand-in's pciAuthorizationTokens. The
 * drives are a folder: <folder>/<driveId>/<itemId> holds the item's bytes; an item whose id ends in CUT
 * is sent cut short (half its bytes, then the connection drops), as a broken download is. Served by Jetty (it comes
 * with s3proxy). The seeds name it by the token @GRAPH@; seed drives are copied from
 * src/main/resources/drives.
 */
package stubs;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class GraphStandIn {

	public static final int PORT = Integer.getInteger("stubs.graphPort", 8083);
	public static final String URL = "http://127.0.0.1:" + PORT;
	private static final Pattern CONTENT = Pattern.compile("/v1\\.0/drives/([^/]+)/items/([^/]+)/content");
	private static final Pattern DOWNLOAD = Pattern.compile("/download/([^/]+)/([^/]+)");

	/** The drives: one folder per drive id, one file per item id. */
	public static File drives;
	private static MongoDatabase db;

	/** Copies the seed drives (if any) into drivesDir and serves from there. */
	public static void start(File seedDrives, File drivesDir) throws Exception {
		drives = drivesDir;
		drives.mkdirs();
		File[] seeded = seedDrives.listFiles(File::isDirectory);
		for (File drive : seeded == null ? new File[0] : seeded) {
			new File(drives, drive.getName()).mkdirs();
			for (File item : drive.listFiles(File::isFile)) {
				Files.copy(item.toPath(), new File(new File(drives, drive.getName()), item.getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		db = MongoClients.create(MongoStandIn.URI).getDatabase(MongoStandIn.DATABASE);
		Jetty.start(PORT, GraphStandIn::handle, null);
	}

	private static void handle(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		Matcher content = CONTENT.matcher(path);
		Matcher download = DOWNLOAD.matcher(path);
		if (!"GET".equals(request.getMethod()) || !(content.matches() || download.matches())) {
			error(response, 400, "invalidRequest", "Only GET drives/{driveId}/items/{itemId}/content is served");
			return;
		}
		Matcher item = content.matches() ? content : download;
		File file = new File(new File(drives, item.group(1)), item.group(2));
		if (content.matches() && !isKnownToken(request.getHeader("Authorization"))) {
			error(response, 401, "InvalidAuthenticationToken", "Access token is empty or unknown");
		} else if (!file.isFile() || !file.getParentFile().getParentFile().equals(drives)) {
			error(response, 404, "itemNotFound", "The resource could not be found.");
		} else if (content.matches()) {
			response.setStatus(302);
			response.setHeader("Location", URL + "/download/" + item.group(1) + "/" + item.group(2));
		} else {
			byte[] bytes = Files.readAllBytes(file.toPath());
			response.setStatus(200);
			response.setContentType("application/octet-stream");
			response.setContentLength(bytes.length);
			response.getOutputStream().write(bytes, 0, item.group(2).endsWith("CUT") ? bytes.length / 2 : bytes.length);
			response.flushBuffer(); // sent: Jetty drops the connection of a cut item, as it is short
		}
	}

	private static boolean isKnownToken(String authorization) {
		return authorization != null && authorization.startsWith("Bearer ") && db.getCollection("pciAuthorizationTokens")
				.find(Filters.eq("accessToken", authorization.substring("Bearer ".length()))).first() != null;
	}

	private static void error(HttpServletResponse response, int status, String code, String message) throws IOException {
		Jetty.write(response, status, "application/json", "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}");
	}
}
