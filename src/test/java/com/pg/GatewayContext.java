package com.pg;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bson.Document;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The gateway as web.xml joins it (root XML context, DispatcherServlet), started once per test JVM
 * against mongo-java-server loaded with the seed records of stubs/.
 */
public final class GatewayContext {
	private static GatewayContext instance;

	public final File dataDir;
	public final MongoDatabase db;
	public final XmlWebApplicationContext root;
	private final DispatcherServlet dispatcher;

	private GatewayContext() throws Exception {
		dataDir = Files.createTempDirectory("gateway").toFile();
		new File(dataDir, "mnt").mkdirs();
		MongoServer server = new MongoServer(new MemoryBackend());
		InetSocketAddress address = server.bind();
		String uri = "mongodb://127.0.0.1:" + address.getPort() + "/privacygateway";
		MongoClient client = MongoClients.create(uri);
		db = client.getDatabase("privacygateway");
		for (File seed : new File("stubs/src/main/resources/seed").listFiles()) {
			String text = new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)
					.replace("@DATA@", dataDir.getAbsolutePath());
			List<Document> records = Document.parse("{\"a\": " + text + "}").getList("a", Document.class);
			db.getCollection(seed.getName().replace(".json", "")).insertMany(records);
		}
		System.setProperty("mongoUri", uri);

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
}
