package com.zallavia.graphsdk;

import com.zallavia.graphsdk.entities.GraphResponse;

import org.asynchttpclient.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry to Microsoft Graph for the controller: one shared instance and its request helper.
 */
public class GraphClient {

	private static Logger logger = LoggerFactory.getLogger(GraphClient.class);

	private static final GraphClient INSTANCE = new GraphClient();

	private final GraphHelper graphHelper = new GraphHelper();

	private GraphClient() {
	}

	public static GraphClient getInstance() {
		return INSTANCE;
	}

	public GraphHelper getGraphHelper() {
		return graphHelper;
	}

	/**
	 * An empty response that carries the error Graph sent, if its body could be read.
	 */
	public static <T> GraphResponse<T> handleErrorResponse(Exception e, Response response) {
		GraphResponse.Builder<T> builder = new GraphResponse.Builder<T>();
		if (response != null) {
			logger.error("Graph call failed with status " + response.getStatusCode() + ": " + e.getMessage());
			String body = response.getResponseBody();
			if (body != null && !body.trim().isEmpty()) {
				builder.setError(Translator.INSTANCE.TranslateToError(response.getStatusCode(), body));
			}
		} else {
			logger.error("Graph call failed", e);
		}
		return builder.build();
	}
}
