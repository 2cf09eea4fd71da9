/*
 * Holds tokens, client credentials and account data for one cloud user, bound from JSON with its
 * setters.
 */
package com.pg.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * ignoreUnknown makes Jackson skip JSON fields that this class lacks instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PciAuthorizationTokenElement {

	private String accessToken;
	private String refreshToken;
	private String authenticationToken;
	private String accountId;
	/**
	 * sharePointUrl, accountId and emailId are plain strings; no format check is made here.
	 */
	private String sharePointUrl;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String cloudName;
	private String cloudStorageType;
	private String emailId;
	private String userName;
	private boolean serviceAcct;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	/**
	 * authenticationToken, redirectUri and cloudStorageType have setters but no getters. They can
	 * be written, for example by Jackson, but nothing in this class reads them back, and a default
	 * Jackson serializer leaves them out.
	 */
	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public void setCloudStorageType(String cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isServiceAcct() {
		return serviceAcct;
	}

	public void setServiceAcct(boolean serviceAcct) {
		this.serviceAcct = serviceAcct;
	}
}
