package com.pg.controller;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;

/**
 * Authenticates Microsoft Graph SDK requests with one OAuth access token.
 */
public class Graph implements IAuthenticationProvider {

	private final String accessToken;

	private Graph(String accessToken) {
		this.accessToken = accessToken;
	}

	/** A new provider for the given token on every call. */
	public static Graph getInstance(String accessToken) {
		return new Graph(accessToken);
	}

	@Override
	public void authenticateRequest(IHttpRequest request) {
		request.addHeader("Authorization", "Bearer " + accessToken);
	}
}
