package com.pg;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import stubs.AzureStandIn;
import stubs.B2StandIn;
import stubs.MongoStandIn;
import stubs.StandIns;
import stubs.SwiftStandIn;

/**
 * The gateway as web.xml joins it (root XML context, DispatcherServlet), started once per test JVM
 * against the stand-ins of stubs/, each on a free port.
 */
public final class GatewayContext {
	private static GatewayContext instance;

	public final File dataDir;
	public final MongoDatabase db;
	public final XmlWebApplicationContext root;
	private final DispatcherServlet dispatcher;

	private GatewayContext() throws Exception {
		File workDir = Files.createTempDirectory("gateway").toFile();
		// all held open until each has its port, so no two stand-ins get the same one
		List<ServerSocket> sockets = new ArrayList<>();
		try {
			for (String port : new String[] { "stubs.mongoPort", "stubs.s3Port", "stubs.centralPort", "stubs.azurePort",
					"stubs.b2Port", "stubs.swiftPort", "stubs.ftpPort", "stubs.sharePointPort", "stubs.googlePort",
					"stubs.graphPort", "stubs.livePort" }) {
				sockets.add(new ServerSocket(0));
				System.setProperty(port, String.valueOf(sockets.get(sockets.size() - 1).getLocalPort()));
			}
		} finally {
			for (ServerSocket socket : sockets) {
				socket.close();
			}
		}
		StandIns.start(new File("stubs/src/main/resources/seed"), workDir);
		dataDir = new File(workDir, "data");
		db = MongoClients.create(MongoStandIn.URI).getDatabase(MongoStandIn.DATABASE);
		System.setProperty("mongoUri", MongoStandIn.URI + "/" + MongoStandIn.DATABASE);
		// jclouds' own endpoint settings for the providers whose endpoint the code does not set.
		System.setProperty("azureblob.endpoint", AzureStandIn.ENDPOINT);
		System.setProperty("b2.endpoint", B2StandIn.ENDPOINT);
		System.setProperty("openstack-swift.endpoint", SwiftStandIn.ENDPOINT);

		MockServletContext servletContext = new MockServletContext();
		root = new XmlWebApplicationContext();
		root.setServletContext(servletContext);
		root.setConfigLocation("classpath:applicationContext.xml");
		root.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		dispatcher = new DispatcherServlet();
		dispatcher.setContextConfigLocation("classpath:dispatcher-servlet.xml");
		dispatcher.init(new MockServletConfig(servletContext, "dispatcher"));
	}

	public static synchronized GatewayContext get() throws Exception {
		if (instance == null) {
			instance = new GatewayContext();
		}
		return instance;
	}

	public MockHttpServletResponse perform(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		dispatcher.service(request, response);
		return response;
	}

	/** One part of the agents' ----PARABLUEOF upload stream: the header lines ("name: value\r\n"), a blank line, the body in Base64. */
	public static String agentPart(String headers, byte[] body) {
		return "----PARABLUEOF\r\n" + headers + "\r\n" + Base64.getEncoder().encodeToString(body) + "\r\n";
	}

	/** The header lines of a part, in the map's order. */
	public static String agentHeaders(Map<String, String> headers) {
		StringBuilder lines = new StringBuilder();
		headers.forEach((name, value) -> lines.append(name).append(": ").append(value).append("\r\n"));
		return lines.toString();
	}

	/**
	 * The agents' parts of a chunked file, each with the file's header lines: a part per chunk, named partN.<md5 of
	 * the chunk>, then (key "header") the file's header part that lists them (header and body) with the whole file's md5.
	 */
	public static Map<String, String> agentChunkedFile(String headers, byte[][] chunks, String fileMD5) {
		Map<String, String> parts = new LinkedHashMap<>();
		for (byte[] chunk : chunks) {
			String md5 = DigestUtils.md5Hex(chunk);
			String name = "part" + (parts.size() + 1) + "." + md5;
			parts.put(name, agentPart(headers + "isNormalFile: false\r\nisAChunkFile: true\r\nchunkFileName: " + name
					+ "\r\nchunkFileMD5: " + md5 + "\r\n", chunk));
		}
		String names = String.join(",", parts.keySet());
		parts.put("header", agentPart(headers + "isNormalFile: false\r\nisAChunkFile: false\r\nfileChunkNames: " + names
				+ "\r\nchunkFileMD5: " + fileMD5 + "\r\n", names.getBytes(StandardCharsets.UTF_8)));
		return parts;
	}

	/** The agents' upload stream of these parts, as a request body. */
	public static byte[] agentStream(String... parts) {
		return (String.join("", parts) + "----PARABLUEOF--\r\n").getBytes(StandardCharsets.UTF_8);
	}
}
