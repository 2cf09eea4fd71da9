/*
 * Stands in for OpenStack Swift with its Keystone v2 on 127.0.0.1:8085 (system property stubs.swiftPort), with the
 * calls jclouds' openstack-swift API makes for the gateway's upload, download and delete: POST /v2.0/tokens
 * (password credentials of IDENTITY "tenant:user" and CREDENTIAL; the catalog names this server as object-store of
 * region RegionOne), and under /v1/AUTH_{tenant}/ container HEAD and PUT, object PUT, GET and DELETE (the static
 * large object delete answers "Not an SLO manifest" for a plain object, as Swift does). Objects are kept in memory.
 * jclouds reaches it through its own endpoint setting, the system property openstack-swift.endpoint = ENDPOINT.
 */
package stubs;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

public class SwiftStandIn {

	public static final int PORT = Integer.getInteger("stubs.swiftPort", 8085);
	public static final String ENDPOINT = "http://127.0.0.1:" + PORT + "/v2.0/";
	public static final String TENANT = "pgtenant";
	public static final String USER = "pgswift";
	public static final String IDENTITY = TENANT + ":" + USER;
	public static final String CREDENTIAL = "pgswiftpass";
	private static final String STORAGE = "/v1/AUTH_" + TENANT;

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/** container name to its objects (name to bytes). */
	private static final Map<String, Map<String, Stored>> containers = new ConcurrentHashMap<>();

	private record Stored(byte[] bytes, String contentType, String etag, String lastModified) {
	}

	public static void start() throws Exception {
		Jetty.start(PORT, SwiftStandIn::handle, (response, e) -> response.setStatus(500));
	}

	private static void handle(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String method = request.getMethod();
		if (path.equals("/v2.0/tokens") && method.equals("POST")) {
			authenticate(request, response);
			return;
		}
		if (!path.startsWith(STORAGE + "/") || !tokens.contains(String.valueOf(request.getHeader("X-Auth-Token")))) {
			response.setStatus(path.startsWith(STORAGE + "/") ? 401 : 404);
			return;
		}
		String rest = path.substring(STORAGE.length() + 1);
		int slash = rest.indexOf('/');
		String container = slash < 0 ? rest : rest.substring(0, slash);
		Map<String, Stored> objects = containers.get(container);
		if (slash < 0) {
			if (method.equals("PUT")) {
				response.setStatus(containers.putIfAbsent(container, new ConcurrentHashMap<>()) == null ? 201 : 202);
			} else if (method.equals("HEAD") && objects != null) {
				response.setStatus(204);
				response.setHeader("X-Container-Object-Count", String.valueOf(objects.size()));
				response.setHeader("X-Container-Bytes-Used",
						String.valueOf(objects.values().stream().mapToLong(o -> o.bytes().length).sum()));
			} else {
				// A GET or DELETE on a container also ends here with 404, whereas Swift lists the
				// container's objects on GET and deletes an empty container on DELETE.
				response.setStatus(404);
			}
			return;
		}
		String name = rest.substring(slash + 1);
		if (objects == null) {
			response.setStatus(404);
			return;
		}
		switch (method) {
		case "PUT":
			// The request's ETag header is not checked against the body here, while Swift rejects
			// an upload whose ETag does not match with 422.
			byte[] bytes = request.getInputStream().readAllBytes();
			Stored stored = new Stored(bytes, String.valueOf(request.getContentType()), md5(bytes),
					DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
			objects.put(name, stored);
			response.setStatus(201);
			response.setHeader("ETag", stored.etag());
			break;
		case "GET":
		case "HEAD":
			Stored object = objects.get(name);
			if (object == null) {
				response.setStatus(404);
				return;
			}
			// Range and conditional headers are ignored, so a GET always sends the whole object
			// with 200, where Swift answers a Range with 206 and only the requested bytes.
			response.setStatus(200);
			response.setContentType(object.contentType());
			response.setContentLength(object.bytes().length);
			response.setHeader("ETag", object.etag());
			response.setHeader("Last-Modified", object.lastModified());
			if (method.equals("GET")) {
				response.getOutputStream().write(object.bytes());
			}
			break;
		case "DELETE":
			if ("delete".equals(request.getParameter("multipart-manifest"))) {
				String status = objects.containsKey(name) ? "400 Bad Request" : "404 Not Found";
				Jetty.write(response, 200, "application/json", new Document("Response Status", status).append("Number Deleted", 0)
						.append("Number Not Found", objects.containsKey(name) ? 0 : 1)
						.append("Errors", objects.containsKey(name) ? List.of(List.of("/" + rest, "Not an SLO manifest")) : List.of())
						.append("Response Body", "").toJson());
			} else {
				response.setStatus(objects.remove(name) != null ? 204 : 404);
			}
			break;
		default:
			response.setStatus(405);
		}
	}

	private static void authenticate(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Document auth = Document.parse(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
				.get("auth", Document.class);
		Document password = auth == null ? null : auth.get("passwordCredentials", Document.class);
		if (password == null || !TENANT.equals(auth.getString("tenantName")) || !USER.equals(password.getString("username"))
				|| !CREDENTIAL.equals(password.getString("password"))) {
			response.setStatus(401);
			return;
		}
		String token = UUID.randomUUID().toString();
		// Tokens stay valid for the life of the process, unlike Keystone tokens, which expire.
		tokens.add(token);
		Document tenant = new Document("id", TENANT).append("name", TENANT);
		Document endpoint = new Document("region", "RegionOne").append("publicURL", "http://127.0.0.1:" + PORT + STORAGE)
				.append("internalURL", "http://127.0.0.1:" + PORT + STORAGE).append("tenantId", TENANT);
		Document access = new Document("token", new Document("id", token).append("expires", "2099-01-01T00:00:00Z").append("tenant", tenant))
				.append("user", new Document("id", USER).append("name", USER).append("roles", List.of()))
				.append("serviceCatalog", List.of(new Document("type", "object-store").append("name", "swift")
						.append("endpoints", List.of(endpoint))));
		Jetty.write(response, 200, "application/json", new Document("access", access).toJson());
	}

	private static String md5(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
