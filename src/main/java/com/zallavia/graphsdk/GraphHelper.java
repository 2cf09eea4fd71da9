package com.zallavia.graphsdk;

import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.cloudcontroller.Util.Config;
import com.zallavia.cloudcontroller.Util.GlobalStrings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends requests to Microsoft Graph under its service root (PCHelperConstant's
 * graphServiceRoot), not following redirects. The bearer token is read at each request from the
 * file that the config property TokenPath names, so a renewed token is picked up.
 */
public class GraphHelper {

	private static Logger logger = LoggerFactory.getLogger(GraphHelper.class);

	private AsyncHttpClient asyncHttpClient;

	GraphHelper() {
	}

	private synchronized AsyncHttpClient client() {
		if (asyncHttpClient == null) {
			asyncHttpClient = Dsl.asyncHttpClient(Dsl.config().setFollowRedirect(false));
		}
		return asyncHttpClient;
	}

	/** GET of relativeApi, e.g. "drives/d1/items/i9/content". */
	public CompletableFuture<Response> get(String relativeApi) {
		BoundRequestBuilder request = client().prepareGet(PCHelperConstant.getGraphServiceRoot() + "/" + relativeApi);
		readAccessToken().ifPresent(token -> request.addHeader("Authorization", "Bearer " + token));
		return request.execute().toCompletableFuture();
	}

	private static Optional<String> readAccessToken() {
		Optional<String> tokenPath = Config.GETINST.getProperty(GlobalStrings.TOKEN_PATH);
		if (!tokenPath.isPresent()) {
			return Optional.empty();
		}
		try {
			return Optional.of(new String(Files.readAllBytes(Paths.get(tokenPath.get())), StandardCharsets.UTF_8).trim());
		} catch (IOException e) {
			logger.error("Cannot read the Graph token at " + tokenPath.get(), e);
			return Optional.empty();
		}
	}
}
