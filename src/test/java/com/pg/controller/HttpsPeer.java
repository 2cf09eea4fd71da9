package com.pg.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.pg.GatewayContext;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The gateway as a peer sees it: https://127.0.0.1:port/BluKryptBuilder/... served by the
 * test's own DispatcherServlet, with a self-signed certificate made by keytool.
 */
final class HttpsPeer {
	/**
	 * Null until the first call succeeds; it is set last, after the server has started, so a
	 * failed start leaves it null and the next call tries again.
	 */
	private static String gatewayName;

	/** host:port of the peer, as BackUpImage.gatewayName names a gateway. */
	static synchronized String gatewayName() throws Exception {
		if (gatewayName == null) {
			File keyStore = new File(Files.createTempDirectory("peer").toFile(), "peer.p12");
			// keytool comes from the running JDK; the san=ip entry lets clients that check the
			// host name accept the certificate for 127.0.0.1.
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "peerpass", "-alias", "peer",
					"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2")
					.inheritIO().start();
			// A non-zero exit means there is no usable keystore, so setup stops here.
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(keyStore)) {
				store.load(in, "peerpass".toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, "peerpass".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Only key managers are given; the null trust managers and random source select the
			// JDK defaults.
			ssl.init(keys.getKeyManagers(), null, null);
			// Port 0 lets the system pick a free port, which is read back later through
			// getAddress(); backlog 0 selects the default.
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/BluKryptBuilder/", exchange -> {
				MockHttpServletRequest request = new MockHttpServletRequest(exchange.getRequestMethod(),
						exchange.getRequestURI().getPath().substring("/BluKryptBuilder".length()));
				for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
					// Each value of a repeated header is added separately.
					header.getValue().forEach(value -> request.addHeader(header.getKey(), value));
				}
				try {
					MockHttpServletResponse response = GatewayContext.get().perform(request);
					byte[] body = response.getContentAsByteArray();
					if (response.getContentType() != null) {
						exchange.getResponseHeaders().add("Content-Type", response.getContentType());
					}
					// A length of -1 tells HttpExchange there is no body, which a 204 answer must
					// not carry.
					exchange.sendResponseHeaders(response.getStatus(), response.getStatus() == 204 ? -1 : body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				} catch (Exception e) {
					// Any failure in the gateway call becomes a bare 500 with no body.
					exchange.sendResponseHeaders(500, -1);
				}
				exchange.close();
			});
			server.start();
			gatewayName = "127.0.0.1:" + server.getAddress().getPort();
		}
		return gatewayName;
	}
}
