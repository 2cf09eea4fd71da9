package com.pg.httpclient.util;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Direct (no proxy) HTTP clients for the central server, peer gateways, SharePoint and Google.
 * They trust the usual CAs and also self-signed certificates, such as a local server's own.
 */
public class HttpClientUtil {

	private HttpClientUtil() {
	}

	/**
	 * A new client on every call: callers shut its connection manager down after use.
	 */
	public static HttpClient getSSlConnection() {
		SSLContext sslContext;
		try {
			sslContext = SSLContexts.custom().loadTrustMaterial(null, TrustSelfSignedStrategy.INSTANCE).build();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot build the SSL context", e);
		}
		return HttpClients.custom().setSSLContext(sslContext).build();
	}

	/**
	 * A new factory with its own client on every call: callers destroy it after use.
	 */
	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory(getSSlConnection());
	}
}
