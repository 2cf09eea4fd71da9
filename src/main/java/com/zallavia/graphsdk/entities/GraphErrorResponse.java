package com.zallavia.graphsdk.entities;

import com.zallavia.graphsdk.dto.GraphErrorResponseTO;

/**
 * A Graph error body with the HTTP status it came with.
 */
public class GraphErrorResponse {

	private final GraphErrorResponseTO error;
	private final int httpStatus;

	public GraphErrorResponse(GraphErrorResponseTO error, int httpStatus) {
		this.error = error;
		this.httpStatus = httpStatus;
	}
}
