/*
 * Stands in for OneDrive's Live API (apis.live.net/v5.0) on 127.0.0.1:8088 (system property stubs.livePort): the file
 * content download GET /v5.0/{fileId}/content?download=true&access_token=..., served from a folder (one file per file id),
 * and the token refresh that precedes it, POST /oauth2/token (refresh-token grant; the gateway posts it to the token
 * record's sharePointUrl + /oauth2/token). Content is given only for an access token that this stand-in issued.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveStandIn {

	public static final String URL = "http://127.0.0.1:" + Integer.getInteger("stubs.livePort", 8088);
	private static final Pattern CONTENT = Pattern.compile("/v5\\.0/([^/]+)/content");
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

	/** Serves the files of dir, each named by its file id. */
	public static void start(File dir) throws IOException {
		dir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.livePort", 8088)), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, dir);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private static void handle(HttpExchange exchange, File dir) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod()) && path.equals("/oauth2/token")) {
			Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!"refresh_token".equals(body.get("grant_type")) || body.getOrDefault("refresh_token", "").isEmpty()) {
				send(exchange, 400, "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(exchange, 200, ("{\"access_token\":\"" + token + "\",\"refresh_token\":\"" + body.get("refresh_token")
					+ "\",\"token_type\":\"bearer\"}").getBytes(StandardCharsets.UTF_8));
			return;
		}
		Matcher content = CONTENT.matcher(path);
		if (!"GET".equals(exchange.getRequestMethod()) || !content.matches()) {
			send(exchange, 404, new byte[0]);
		} else if (!tokens.contains(query.get("access_token"))) {
			send(exchange, 401, new byte[0]);
		} else {
			File file = new File(dir, content.group(1));
			if (!file.isFile() || !file.getParentFile().equals(dir)) {
				send(exchange, 404, new byte[0]);
			} else {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			}
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int at = pair.indexOf('=');
				if (at > 0) {
					values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
