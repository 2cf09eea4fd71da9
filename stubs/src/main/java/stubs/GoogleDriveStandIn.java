/*
 * Stands in for Google Drive API v2 and Google's OAuth token endpoint on 127.0.0.1:8087 (system property
 * stubs.googlePort); the settings googleDriveRootUrl (ROOT_URL) and googleTokenUrl (TOKEN_URL) point the gateway
 * here. Only the calls the gateway makes: the refresh-token grant at /o/oauth2/token (accepted for a client id and
 * refresh token that a record in pciAuthorizationTokens holds; it issues the access tokens the Drive calls must
 * carry), files.list with a q of mimeType='...' and trashed=false terms, files.insert of a folder (JSON) and of a
 * file (multipart upload), files.get (its downloadUrl gives the content) and files.delete. Files are kept in memory.
 */
package stubs;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;

public class GoogleDriveStandIn {

	public static final int PORT = Integer.getInteger("stubs.googlePort", 8087);
	public static final String ROOT_URL = "http://127.0.0.1:" + PORT + "/";
	public static final String TOKEN_URL = ROOT_URL + "o/oauth2/token";
	private static final String FILES = "/drive/v2/files";
	/**
	 * Only mimeType and trashed terms filter here. Any other term, such as 'x' in parents or title
	 * = 'y', is ignored and matches every file, where Drive would apply it.
	 */
	private static final Pattern TERM = Pattern.compile("(\\w+)\\s*=\\s*'?([^']*)'?");

	/**
	 * Tokens are never removed, so one stays usable after the 3600 seconds of expires_in it was
	 * issued with, unlike Google, which rejects an expired token.
	 */
	private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private static final Map<String, Document> resources = new ConcurrentHashMap<>();
	private static final Map<String, byte[]> contents = new ConcurrentHashMap<>();
	private static MongoDatabase db;

	public static void start() throws Exception {
		db = MongoClients.create(MongoStandIn.URI).getDatabase(MongoStandIn.DATABASE);
		Jetty.start(PORT, GoogleDriveStandIn::handle, (response, e) -> error(response, 500, "backendError"));
	}

	private static void handle(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String method = request.getMethod();
		if (path.equals("/o/oauth2/token") && method.equals("POST")) {
			refresh(request, response);
			return;
		}
		String header = String.valueOf(request.getHeader("Authorization"));
		if (!header.startsWith("Bearer ") || !accessTokens.contains(header.substring("Bearer ".length()))) {
			error(response, 401, "authError");
			return;
		}
		if (path.equals("/upload" + FILES) && method.equals("POST")) {
			insertMultipart(request, response);
		} else if (path.equals(FILES) && method.equals("POST")) {
			insert(Document.parse(new String(body(request), StandardCharsets.UTF_8)), null, response);
		} else if (path.equals(FILES) && method.equals("GET")) {
			list(request.getParameter("q"), response);
		} else if (path.startsWith(FILES + "/")) {
			String id = path.substring(FILES.length() + 1);
			Document resource = resources.get(id);
			if (resource == null) {
				error(response, 404, "notFound");
			} else if (method.equals("DELETE")) {
				resources.remove(id);
				contents.remove(id);
				response.setStatus(204);
			} else if (method.equals("GET") && "media".equals(request.getParameter("alt"))) {
				response.setStatus(200);
				response.setContentType(resource.getString("mimeType"));
				response.getOutputStream().write(contents.get(id));
			} else if (method.equals("GET")) {
				send(response, resource);
			} else {
				error(response, 405, "methodNotAllowed");
			}
		} else {
			error(response, 404, "notFound");
		}
	}

	private static void insert(Document metadata, byte[] content, HttpServletResponse response) throws IOException {
		String id = UUID.randomUUID().toString().replace("-", "");
		Document resource = new Document("kind", "drive#file").append("id", id).append("title", metadata.get("title", "Untitled"))
				.append("mimeType", metadata.get("mimeType", "application/octet-stream"))
				.append("parents", metadata.get("parents", List.of())).append("labels", new Document("trashed", false));
		if (content != null) {
			resource.append("fileSize", String.valueOf(content.length)).append("downloadUrl",
					ROOT_URL + FILES.substring(1) + "/" + id + "?alt=media");
			contents.put(id, content);
		}
		resources.put(id, resource);
		send(response, resource);
	}

	/** A multipart/related body: the metadata (JSON), then the content. */
	private static void insertMultipart(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String contentType = String.valueOf(request.getContentType());
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
		String body = new String(body(request), StandardCharsets.ISO_8859_1);
		List<String> parts = new ArrayList<>();
		for (String part : body.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split >= 0) {
				String value = part.substring(split + 4);
				parts.add(value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
			}
		}
		if (parts.size() != 2) {
			error(response, 400, "badContent");
			return;
		}
		Document metadata = Document.parse(new String(parts.get(0).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		insert(metadata, parts.get(1).getBytes(StandardCharsets.ISO_8859_1), response);
	}

	/** q: terms such as mimeType='...' joined by "and"; trashed=false matches every file (none is trashed). */
	private static void list(String q, HttpServletResponse response) throws IOException {
		List<Document> items = new ArrayList<>();
		for (Document resource : resources.values()) {
			boolean matches = true;
			for (String term : q == null ? new String[0] : q.split("\\s+and\\s+")) {
				Matcher field = TERM.matcher(term.trim());
				if (field.matches() && field.group(1).equals("mimeType")) {
					matches &= field.group(2).equals(resource.getString("mimeType"));
				} else if (field.matches() && field.group(1).equals("trashed")) {
					matches &= field.group(2).equals("false");
				}
			}
			if (matches) {
				items.add(resource);
			}
		}
		// Every match comes back in a single answer with no nextPageToken, where Drive splits a
		// long list into pages.
		send(response, new Document("kind", "drive#fileList").append("items", items));
	}

	private static void refresh(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, String> form = Jetty.form(request);
		Document record = db.getCollection("pciAuthorizationTokens").find(Filters.and(
				Filters.eq("refreshToken", form.get("refresh_token")), Filters.eq("clientId", form.get("client_id")))).first();
		if (!"refresh_token".equals(form.get("grant_type")) || record == null) {
			Jetty.write(response, 400, "application/json", new Document("error", "invalid_grant").toJson());
			return;
		}
		String token = UUID.randomUUID().toString();
		accessTokens.add(token);
		send(response, new Document("access_token", token).append("expires_in", 3600).append("token_type", "Bearer"));
	}

	/** The request body; the Google client gzips what it sends. */
	private static byte[] body(HttpServletRequest request) throws IOException {
		return "gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))
				? new java.util.zip.GZIPInputStream(request.getInputStream()).readAllBytes()
				: request.getInputStream().readAllBytes();
	}

	private static void send(HttpServletResponse response, Document json) throws IOException {
		Jetty.write(response, 200, "application/json; charset=UTF-8", json.toJson());
	}

	private static void error(HttpServletResponse response, int status, String reason) throws IOException {
		Jetty.write(response, status, "application/json; charset=UTF-8", new Document("error", new Document("code", status)
				.append("message", reason)
				.append("errors", List.of(new Document("domain", "global").append("reason", reason).append("message", reason))))
				.toJson());
	}
}
