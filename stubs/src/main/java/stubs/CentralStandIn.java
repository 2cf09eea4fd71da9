/*
 * Stands in for the central server ("paracloud") on 127.0.0.1:8082 (system property stubs.centralPort): only the paths the gateway
 * calls under /paracloud/cloud/{cloud}/, answering from the records in the MongoDB stand-in. Mails
 * it is sent are kept in memory and listed as JSON at GET /paracloud/mails. Served by Jetty (it
 * comes with s3proxy), which keeps the case of header names such as syncRevisionId: the gateway
 * matches them case-sensitively, and the JDK's HttpServer would rewrite them as Syncrevisionid.
 */
package stubs;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class CentralStandIn {

	public static final int PORT = Integer.getInteger("stubs.centralPort", 8082);
	public static final String URL = "http://127.0.0.1:" + PORT;
	private static final String CLOUD_PREFIX = "/paracloud/cloud/";
	private static final Pattern LIMIT_REACHED = Pattern.compile("/userStorage/limitReached/([^/]+)/?");
	private static final Pattern EXTERNAL_DELETE = Pattern.compile("/externalbackup/([^/]+)/delete/?");
	private static final String[] TOKEN_FIELDS = { "accessToken", "refreshToken", "authenticationToken", "accountId",
			"sharePointUrl", "clientId", "clientSecret", "redirectUri", "cloudName", "cloudStorageType", "emailId",
			"userName", "serviceAcct" };

	private static final List<Document> mails = new ArrayList<>();
	private static MongoDatabase db;

	public static void start() throws Exception {
		db = MongoClients.create(MongoStandIn.URI).getDatabase(MongoStandIn.DATABASE);
		Jetty.start(PORT, CentralStandIn::handle, null);
	}

	/** path: the decoded request path. */
	private static void handle(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String method = request.getMethod();
			if ("GET".equals(method) && path.equals("/paracloud/mails")) {
				List<String> json = new ArrayList<>();
				synchronized (mails) {
					mails.forEach(mail -> json.add(mail.toJson()));
				}
				send(response, 200, Map.of("Content-Type", "application/json"), "[" + String.join(",", json) + "]");
				return;
			}
			if (!path.startsWith(CLOUD_PREFIX) || path.indexOf('/', CLOUD_PREFIX.length()) < 0) {
				send(response, 404, Map.of(), null);
				return;
			}
			String cloudName = path.substring(CLOUD_PREFIX.length(), path.indexOf('/', CLOUD_PREFIX.length()));
			String call = path.substring(CLOUD_PREFIX.length() + cloudName.length());
			Matcher limit = LIMIT_REACHED.matcher(call);
			Matcher delete = EXTERNAL_DELETE.matcher(call);
			if ("POST".equals(method) && call.equals("/mail")) {
				mail(request, response, cloudName);
			} else if ("POST".equals(method) && limit.matches()) {
				Map<String, String> form = readForm(request);
				send(response, 200, Map.of("isUserStorageLimitReached",
						String.valueOf(isSyncLimitReached(limit.group(1), form.get("file-size")))), null);
			} else if ("POST".equals(method) && call.equals("/sync/portal/blukrypt/upload")) {
				send(response, 200, insertSyncEntry(readForm(request)), null);
			} else if ("GET".equals(method) && call.equals("/pcitoken")) {
				pciToken(request, response);
			} else if ("POST".equals(method) && call.matches("/load/encryptionKey/?")) {
				Document key = db.getCollection("encryptionKey").find(Filters.eq("productType", "backup"))
						.sort(Sorts.descending("timestamp")).first();
				send(response, 200, key == null ? Map.of() : Map.of("saltKey", key.getString("saltKey")), null);
			} else if ("POST".equals(method) && delete.matches()) {
				send(response, 200, Map.of("isFileDeleted", "true"), null);
			} else {
				send(response, 404, Map.of(), null);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(response, 500, Map.of(), null);
		}
	}

	/** Keeps the mail: the cloud, the headers isInternalCall and bkupsDone, and the JSON body. */
	private static void mail(HttpServletRequest request, HttpServletResponse response, String cloudName) throws IOException {
		String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		Document headers = new Document();
		for (String name : new String[] { "isInternalCall", "bkupsDone" }) {
			if (request.getHeader(name) != null) {
				headers.append(name, request.getHeader(name));
			}
		}
		Document mail = new Document("cloudName", cloudName).append("headers", headers).append("body", Document.parse(body));
		synchronized (mails) {
			mails.add(mail);
		}
		send(response, 200, Map.of(), null);
	}

	private static Bson userNameIs(String userName) {
		return Filters.regex("userName", "^" + Pattern.quote(userName) + "$", "i");
	}

	/**
	 * The gateway's own sync quota check: the sync policy's userSizeAllowed (MB, 0 for none) against
	 * the user's syncStorageUtilized (KB) plus the file size (bytes).
	 */
	private static boolean isSyncLimitReached(String userName, String fileSize) {
		Document user = db.getCollection("user").find(userNameIs(userName)).first();
		if (user == null) {
			return false;
		}
		Document policy = db.getCollection("syncPolicy").find(Filters.eq("policyName", user.get("syncPolicyName"))).first();
		double limitMb = policy != null && policy.get("userSizeAllowed") instanceof Number
				? ((Number) policy.get("userSizeAllowed")).doubleValue() : 0;
		double usedMb = user.get("syncStorageUtilized") instanceof Number
				? ((Number) user.get("syncStorageUtilized")).doubleValue() / 1024 : 0;
		double fileMb = fileSize == null ? 0 : Long.parseLong(fileSize.trim()) / (1024d * 1024d);
		return limitMb > 0 && usedMb + fileMb > limitMb;
	}

	/**
	 * Writes the sync entry as the gateway does for device uploads: the consolidated image of the
	 * user's file (fileName, devicePath) and a new revision of it. Answers syncRevisionId
	 * "revisionId-consolidatedImageId", or "DEDUPED_FILE-consolidatedImageId" when the image already
	 * has that MD5, and isFileUnderMiniCloud.
	 */
	private static Map<String, String> insertSyncEntry(Map<String, String> form) {
		Bson imageQuery = Filters.and(Filters.eq("fileName", form.get("file-name")),
				Filters.eq("devicePath", form.get("file-path")), Filters.eq("userName", form.get("userName")));
		boolean folder = Boolean.parseBoolean(form.get("is-folder"));
		Document image = db.getCollection("consolidatedImage").find(imageQuery).first();
		if (image != null && !folder && form.get("fileMD5") != null && form.get("fileMD5").equals(image.get("md5"))) {
			return Map.of("syncRevisionId", "DEDUPED_FILE-" + image.getObjectId("_id"), "isFileUnderMiniCloud",
					String.valueOf(Boolean.TRUE.equals(image.get("miniCloud"))));
		}
		image = db.getCollection("consolidatedImage").findOneAndUpdate(imageQuery,
				Updates.combine(Updates.setOnInsert("miniCloud", false), Updates.set("folder", folder),
						Updates.set("md5", form.get("fileMD5")), Updates.set("size", form.get("file-size")),
						Updates.set("gatewayName", form.get("gatewayName"))),
				new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
		ObjectId revisionId = new ObjectId();
		db.getCollection("fileRevision").insertOne(new Document("_id", revisionId).append("consolidatedImage", image)
				.append("compressed", false).append("userName", form.get("userName"))
				.append("deviceUUID", form.get("deviceUUID")).append("md5", form.get("fileMD5"))
				.append("size", form.get("file-size")).append("gatewayName", form.get("gatewayName"))
				.append("uploadedTimestamp", System.currentTimeMillis()));
		return Map.of("syncRevisionId", revisionId + "-" + image.getObjectId("_id"), "isFileUnderMiniCloud",
				String.valueOf(Boolean.TRUE.equals(image.get("miniCloud"))));
	}

	/** The user's own token record (header userName) with the fields of PciAuthorizationTokenElement. */
	private static void pciToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String userName = request.getHeader("userName");
		Document tokens = userName == null ? null
				: db.getCollection("pciAuthorizationTokens").find(Filters.and(userNameIs(userName), Filters.ne("serviceAcct", true)))
						.first();
		if (tokens == null) {
			send(response, 404, Map.of(), null);
			return;
		}
		Document element = new Document();
		for (String field : TOKEN_FIELDS) {
			if (tokens.containsKey(field)) {
				element.append(field, tokens.get(field));
			}
		}
		send(response, 200, Map.of("Content-Type", "application/json"), element.toJson());
	}

	/** The fields of a multipart/form-data body (the gateway sends text parts only). */
	private static Map<String, String> readForm(HttpServletRequest request) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		String contentType = String.valueOf(request.getContentType());
		int at = contentType.indexOf("boundary=");
		if (at < 0) {
			return form;
		}
		String boundary = "--" + contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
		for (String part : body.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find() || name.start() > split) {
				continue;
			}
			String value = part.substring(split + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void send(HttpServletResponse response, int status, Map<String, String> headers, String body)
			throws IOException {
		response.setStatus(status);
		headers.forEach(response::setHeader);
		if (body != null) {
			response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
	}
}
