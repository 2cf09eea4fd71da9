/*
 * Immutable result made only through Builder: a caller sets a value, an error, both or neither,
 * then calls build. value() and error() wrap the nullable fields in Optional, so an empty builder
 * yields a response with neither present.
 */
package com.zallavia.graphsdk.entities;

import java.util.Optional;

/**
 * Result of a Graph call: a value, or an error when the call failed.
 */
public class GraphResponse<T> {

	private final T value;
	private final GraphErrorResponse error;

	private GraphResponse(T value, GraphErrorResponse error) {
		this.value = value;
		this.error = error;
	}

	public Optional<T> value() {
		return Optional.ofNullable(value);
	}

	public Optional<GraphErrorResponse> error() {
		return Optional.ofNullable(error);
	}

	public static class Builder<T> {

		private T value;
		private GraphErrorResponse error;

		public Builder<T> setValue(T value) {
			this.value = value;
			return this;
		}

		public Builder<T> setError(GraphErrorResponse error) {
			this.error = error;
			return this;
		}

		public GraphResponse<T> build() {
			return new GraphResponse<T>(value, error);
		}
	}
}
