/*
 * Stands in for SharePoint Online (OneDrive for Business libraries) on 127.0.0.1:8086 (system property
 * stubs.sharePointPort), at the sharePointUrl of the token records: the OAuth refresh at /oauth2/token (accepted for
 * a client id and refresh token that a record in pciAuthorizationTokens holds; it issues the access tokens the REST
 * calls must carry), and the REST calls the gateway makes under /personal/{account}/_api/web/ on the account's
 * Documents library: GetFolderByServerRelativeUrl('...') (the folder, or its sub-folders with
 * $expand=Folders), .../Folders/add('name'), .../Files/add(overwrite=...,url='name') with the file as body,
 * .../itemcount, and GetFileByServerRelativeUrl('...')/$value (content) or a POST with X-HTTP-Method: DELETE.
 * Folders and files are kept in memory; server-relative URLs match ignoring case, as in SharePoint.
 */
package stubs;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;

public class SharePointStandIn {

	public static final int PORT = Integer.getInteger("stubs.sharePointPort", 8086);
	public static final String URL = "http://127.0.0.1:" + PORT;
	private static final Pattern CALL = Pattern
			.compile("(/personal/([^/]+))/_api/web/(GetFolderByServerRelativeUrl|GetFileByServerRelativeUrl)\\('(.*?)'\\)(.*)");
	private static final Pattern ADD_FOLDER = Pattern.compile("/Folders/add\\('(.*)'\\)");
	private static final Pattern ADD_FILE = Pattern.compile("/Files/add\\(overwrite=(true|false),url='(.*)'\\)");

	/**
	 * Tokens are never removed, although each is issued with expires_in 3599, so one stays usable
	 * after SharePoint would refuse it as expired.
	 */
	private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	/** Folder paths as keys (lower case) to the paths as created. */
	private static final Map<String, String> folders = new ConcurrentHashMap<>();
	private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private static MongoDatabase db;

	public static void start() throws Exception {
		db = MongoClients.create(MongoStandIn.URI).getDatabase(MongoStandIn.DATABASE);
		Jetty.start(PORT, SharePointStandIn::handle, (response, e) -> send(response, 500, null));
	}

	private static void handle(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (path.equals("/oauth2/token") && request.getMethod().equals("POST")) {
			refresh(request, response);
			return;
		}
		Matcher call = CALL.matcher(path);
		if (!call.matches()) {
			send(response, 404, null);
			return;
		}
		String header = String.valueOf(request.getHeader("Authorization"));
		if (!header.startsWith("Bearer ") || !accessTokens.contains(header.substring("Bearer ".length()))) {
			send(response, 401, error("Invalid audience Uri."));
			return;
		}
		String site = URL + call.group(1);
		String libraryPath = call.group(1) + "/Documents";
		String library = libraryPath.toLowerCase();
		String target = trim(call.group(4)).toLowerCase();
		String rest = call.group(5);
		boolean post = request.getMethod().equals("POST");
		if (call.group(3).startsWith("GetFile")) {
			if (!files.containsKey(target)) {
				send(response, 404, error("File Not Found."));
			} else if (post && "DELETE".equals(request.getHeader("X-HTTP-Method")) && rest.isEmpty()) {
				files.remove(target);
				send(response, 200, null);
			} else if (!post && rest.equals("/$value")) {
				response.setStatus(200);
				response.setContentType("application/octet-stream");
				response.getOutputStream().write(files.get(target));
			} else {
				send(response, 400, error("Unsupported call " + rest));
			}
			return;
		}
		if (!exists(target, library)) {
			send(response, 404, error("File Not Found."));
			return;
		}
		Matcher addFolder = ADD_FOLDER.matcher(rest);
		Matcher addFile = ADD_FILE.matcher(rest);
		if (post && addFolder.matches()) {
			String created = folders.getOrDefault(target, libraryPath) + "/" + addFolder.group(1);
			folders.put(created.toLowerCase(), created);
			send(response, 200, new Document("d", folder(site, created)));
		} else if (post && addFile.matches()) {
			String file = target + "/" + addFile.group(2).toLowerCase();
			if (files.containsKey(file) && addFile.group(1).equals("false")) {
				send(response, 400, error("A file with the name " + file + " already exists."));
				return;
			}
			files.put(file, request.getInputStream().readAllBytes());
			send(response, 200, new Document("d", new Document("Name", addFile.group(2)).append("ServerRelativeUrl", file)));
		} else if (!post && rest.equals("/itemcount")) {
			send(response, 200, new Document("d", new Document("ItemCount", children(target).size())));
		} else if (!post && (rest.isEmpty() || rest.equals("/"))) {
			Document d = folder(site, folders.getOrDefault(target, libraryPath));
			if (String.valueOf(request.getParameter("$expand")).contains("Folders")) {
				List<Document> results = new ArrayList<>();
				for (String child : children(target)) {
					if (folders.containsKey(child)) {
						results.add(folder(site, folders.get(child)));
					}
				}
				d.append("Folders", new Document("results", results));
			}
			send(response, 200, new Document("d", d));
		} else {
			// Any other call answers 400 here, where SharePoint serves it. This covers a folder
			// delete and the .../Files listing whose uri folder() hands out as deferred.
			send(response, 400, error("Unsupported call " + rest));
		}
	}

	/** The refresh-token grant; the record's refresh token stays valid. */
	private static void refresh(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, String> form = Jetty.form(request);
		Document record = db.getCollection("pciAuthorizationTokens").find(Filters.and(
				Filters.eq("refreshToken", form.get("refresh_token")), Filters.eq("clientId", form.get("client_id")))).first();
		if (!"refresh_token".equals(form.get("grant_type")) || record == null) {
			send(response, 400, new Document("error", "invalid_grant"));
			return;
		}
		String token = UUID.randomUUID().toString();
		accessTokens.add(token);
		send(response, 200, new Document("token_type", "Bearer").append("expires_in", "3599").append("access_token", token)
				.append("refresh_token", form.get("refresh_token")));
	}

	private static Document folder(String site, String path) {
		return new Document("Name", path.substring(path.lastIndexOf('/') + 1)).append("ServerRelativeUrl", path)
				.append("ItemCount", children(path.toLowerCase()).size()).append("Files", new Document("__deferred",
						new Document("uri", site + "/_api/web/GetFolderByServerRelativeUrl('" + path + "')/Files")));
	}

	/** The library root exists for every account. */
	private static boolean exists(String folder, String library) {
		return folder.equals(library) || folders.containsKey(folder);
	}

	private static List<String> children(String folder) {
		List<String> children = new ArrayList<>();
		for (String path : folders.keySet()) {
			if (path.startsWith(folder + "/") && path.indexOf('/', folder.length() + 1) < 0) {
				children.add(path);
			}
		}
		for (String path : files.keySet()) {
			if (path.startsWith(folder + "/") && path.indexOf('/', folder.length() + 1) < 0) {
				children.add(path);
			}
		}
		return children;
	}

	private static String trim(String path) {
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/**
	 * Every error carries the file-not-found code, even a 400 for an unsupported call or for a
	 * file that already exists, where SharePoint gives each kind of error its own code.
	 */
	private static Document error(String message) {
		return new Document("error", new Document("code", "-2147024894, System.IO.FileNotFoundException").append("message",
				new Document("lang", "en-US").append("value", message)));
	}

	private static void send(HttpServletResponse response, int status, Document json) throws IOException {
		if (json == null) {
			response.setStatus(status);
		} else {
			Jetty.write(response, status, "application/json;odata=verbose", json.toJson());
		}
	}
}
