/*
 * Not a stand-in: what the stand-ins served by Jetty (it comes with s3proxy) share, their server start on 127.0.0.1,
 * the reading of a form body and the writing of a whole answer.
 */
package stubs;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

final class Jetty {

	/** A stand-in's handling of a request; path: the decoded request path. */
	interface Handler {
		void handle(String path, HttpServletRequest request, HttpServletResponse response) throws IOException;
	}

	/** A stand-in's answer to a RuntimeException its handler threw. */
	interface Failure {
		void answer(HttpServletResponse response, RuntimeException e) throws IOException;
	}

	/** Serves handler on 127.0.0.1:port; a RuntimeException it throws is printed and answered by failure (none: Jetty's own). */
	static void start(int port, Handler handler, Failure failure) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
					throws IOException {
				baseRequest.setHandled(true);
				try {
					handler.handle(target, request, response);
				} catch (RuntimeException e) {
					if (failure == null) {
						throw e;
					}
					e.printStackTrace();
					failure.answer(response, e);
				}
			}
		});
		server.start();
	}

	/** The fields of a form-urlencoded (UTF-8) request body. */
	static Map<String, String> form(HttpServletRequest request) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** Answers status with body (UTF-8) of contentType. */
	static void write(HttpServletResponse response, int status, String contentType, String body) throws IOException {
		response.setStatus(status);
		response.setContentType(contentType);
		response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
	}
}
