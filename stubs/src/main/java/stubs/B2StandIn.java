/*
 * Stands in for Backblaze B2 on 127.0.0.1:8084 (system property stubs.b2Port), with the calls jclouds' b2 provider
 * makes for the gateway's upload, download and delete: b2_authorize_account (Basic auth with ACCOUNT_ID and
 * APPLICATION_KEY), b2_list_buckets, b2_create_bucket, b2_get_upload_url and the upload URL it gives,
 * b2_list_file_names, b2_delete_file_version, and the download by name /file/{bucket}/{name}. Files are kept in
 * memory, every upload as a new version. jclouds reaches it through its own endpoint setting, the system property
 * b2.endpoint = ENDPOINT.
 */
package stubs;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

public class B2StandIn {

	public static final int PORT = Integer.getInteger("stubs.b2Port", 8084);
	public static final String ENDPOINT = "http://127.0.0.1:" + PORT;
	public static final String ACCOUNT_ID = "pgb2account";
	public static final String APPLICATION_KEY = "pgb2key";
	private static final String API = "/b2api/v2/";
	// jclouds appends the endpoint's port to the API and download URLs it is given.
	private static final String HOST_URL = "http://127.0.0.1";

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static final Map<String, Document> buckets = new ConcurrentHashMap<>();
	/** Every stored version, oldest first. */
	private static final List<Document> files = Collections.synchronizedList(new ArrayList<>());
	private static final Map<String, byte[]> contents = new ConcurrentHashMap<>();

	public static void start() throws Exception {
		Jetty.start(PORT, (path, request, response) -> handle(request, response),
				(response, e) -> error(response, 500, "internal_error", String.valueOf(e)));
	}

	private static void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getRequestURI();
		if (path.equals(API + "b2_authorize_account")) {
			authorize(request, response);
			return;
		}
		// Every token handed out by authorize or b2_get_upload_url stays valid for every call and
		// never expires. In B2, account tokens last at most a day, and upload tokens work only on
		// their own upload URL.
		if (!tokens.contains(String.valueOf(request.getHeader("Authorization")))) {
			error(response, 401, "bad_auth_token", "Invalid authorization token");
			return;
		}
		// Downloads need a token here even for an allPublic bucket, which B2 serves without one.
		// Range headers are ignored, and the file's info is not sent back as X-Bz-Info- headers as
		// B2 does.
		if (path.startsWith("/file/")) {
			download(path.substring("/file/".length()), response);
			return;
		}
		if (path.startsWith(API + "b2_upload_file/")) {
			upload(path.substring((API + "b2_upload_file/").length()), request, response);
			return;
		}
		Document body = Document.parse(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		switch (path.substring(API.length())) {
		case "b2_list_buckets":
			send(response, new Document("buckets", new ArrayList<>(buckets.values())));
			break;
		case "b2_create_bucket":
			createBucket(body, response);
			break;
		case "b2_get_upload_url":
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(response, new Document("bucketId", body.getString("bucketId"))
					.append("uploadUrl", ENDPOINT + API + "b2_upload_file/" + body.getString("bucketId"))
					.append("authorizationToken", token));
			break;
		case "b2_list_file_names":
			listFileNames(body, response);
			break;
		case "b2_delete_file_version":
			Document file = find(body.getString("fileId"));
			if (file == null || !file.getString("fileName").equals(body.getString("fileName"))) {
				error(response, 400, "file_not_present", "File not present: " + body.getString("fileName"));
				return;
			}
			files.remove(file);
			contents.remove(file.getString("fileId"));
			send(response, new Document("fileName", file.getString("fileName")).append("fileId", file.getString("fileId")));
			break;
		default:
			error(response, 404, "not_found", path);
		}
	}

	private static void authorize(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String expected = "Basic " + Base64.getEncoder()
				.encodeToString((ACCOUNT_ID + ":" + APPLICATION_KEY).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(request.getHeader("Authorization"))) {
			error(response, 401, "unauthorized", "Bad account id or application key");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		send(response, new Document("accountId", ACCOUNT_ID).append("apiUrl", HOST_URL).append("authorizationToken", token)
				.append("downloadUrl", HOST_URL).append("absoluteMinimumPartSize", 5000000L)
				.append("recommendedPartSize", 100000000L));
	}

	private static synchronized void createBucket(Document body, HttpServletResponse response) throws IOException {
		String name = body.getString("bucketName");
		if (buckets.containsKey(name)) {
			error(response, 400, "duplicate_bucket_name", "Bucket name is already in use.");
			return;
		}
		Document bucket = new Document("bucketId", UUID.randomUUID().toString().replace("-", "")).append("accountId", ACCOUNT_ID)
				.append("bucketName", name).append("bucketType", body.get("bucketType", "allPrivate"));
		buckets.put(name, bucket);
		send(response, bucket);
	}

	private static void upload(String bucketId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		byte[] bytes = request.getInputStream().readAllBytes();
		String sha1 = sha1(bytes);
		String given = request.getHeader("X-Bz-Content-Sha1");
		// An upload with no X-Bz-Content-Sha1 header is accepted here, though B2 rejects it.
		if (given != null && !given.equals("do_not_verify") && !given.equalsIgnoreCase(sha1)) {
			error(response, 400, "bad_request", "Sha1 did not match data received");
			return;
		}
		Document fileInfo = new Document();
		for (String header : Collections.list(request.getHeaderNames())) {
			if (header.regionMatches(true, 0, "X-Bz-Info-", 0, 10)) {
				fileInfo.append(header.substring(10), URLDecoder.decode(request.getHeader(header), StandardCharsets.UTF_8));
			}
		}
		Document file = new Document("fileId", UUID.randomUUID().toString()).append("fileName",
				URLDecoder.decode(request.getHeader("X-Bz-File-Name"), StandardCharsets.UTF_8)).append("accountId", ACCOUNT_ID)
				.append("bucketId", bucketId).append("contentLength", (long) bytes.length).append("contentSha1", sha1)
				.append("contentType", String.valueOf(request.getContentType())).append("fileInfo", fileInfo)
				.append("action", "upload").append("uploadTimestamp", System.currentTimeMillis());
		contents.put(file.getString("fileId"), bytes);
		files.add(file);
		send(response, file);
	}

	/** The newest version of each name from startFileName on, in name order. */
	private static void listFileNames(Document body, HttpServletResponse response) throws IOException {
		String start = body.get("startFileName", "");
		// maxFileCount has no upper bound here, while B2 caps it at 10000. Prefix and delimiter
		// are ignored.
		int max = body.get("maxFileCount", 100);
		java.util.TreeMap<String, Document> latest = new java.util.TreeMap<>();
		synchronized (files) {
			for (Document file : files) {
				if (file.getString("bucketId").equals(body.getString("bucketId")) && file.getString("fileName").compareTo(start) >= 0) {
					latest.put(file.getString("fileName"), file);
				}
			}
		}
		List<Document> page = new ArrayList<>();
		String next = null;
		for (Document file : latest.values()) {
			if (page.size() == max) {
				next = file.getString("fileName");
				break;
			}
			// fileInfo is blanked in each listed entry, unlike B2, which returns it.
			page.add(new Document(file).append("fileInfo", null));
		}
		send(response, new Document("files", page).append("nextFileName", next));
	}

	private static void download(String bucketAndName, HttpServletResponse response) throws IOException {
		int slash = bucketAndName.indexOf('/');
		Document bucket = slash < 0 ? null : buckets.get(bucketAndName.substring(0, slash));
		String name = slash < 0 ? "" : URLDecoder.decode(bucketAndName.substring(slash + 1), StandardCharsets.UTF_8);
		Document found = null;
		synchronized (files) {
			for (Document file : files) {
				if (bucket != null && file.getString("bucketId").equals(bucket.getString("bucketId"))
						&& file.getString("fileName").equals(name)) {
					found = file;
				}
			}
		}
		if (found == null) {
			error(response, 404, "not_found", "File not present: " + name);
			return;
		}
		byte[] bytes = contents.get(found.getString("fileId"));
		response.setStatus(200);
		response.setContentType(found.getString("contentType"));
		response.setContentLength(bytes.length);
		response.setHeader("X-Bz-File-Id", found.getString("fileId"));
		response.setHeader("X-Bz-File-Name", URLEncoder.encode(name, StandardCharsets.UTF_8));
		response.setHeader("X-Bz-Content-Sha1", found.getString("contentSha1"));
		response.setHeader("X-Bz-Upload-Timestamp", String.valueOf(found.getLong("uploadTimestamp")));
		response.getOutputStream().write(bytes);
	}

	private static String sha1(byte[] bytes) {
		try {
			return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document find(String fileId) {
		synchronized (files) {
			return files.stream().filter(file -> file.getString("fileId").equals(fileId)).findFirst().orElse(null);
		}
	}

	private static void send(HttpServletResponse response, Document json) throws IOException {
		Jetty.write(response, 200, "application/json", json.toJson());
	}

	private static void error(HttpServletResponse response, int status, String code, String message) throws IOException {
		Jetty.write(response, status, "application/json",
				new Document("status", status).append("code", code).append("message", message).toJson());
	}
}
