/*
 * Maps one OAuth token record: the owning user by id and name, or a service-account flag, plus the
 * cloud name and storage type, the three token strings, the client id, secret and redirect URI,
 * and account details. Access here is through getters only.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * OAuth tokens of a user, or of the cloud's service account, for OneDrive for Business / Google Drive.
 */
@Document(collection = "pciAuthorizationTokens")
public class PciAuthorizationTokens {

	@Id
	private ObjectId id;
	private ObjectId userId;
	private String userName;
	/**
	 * serviceAcct and userName have no getters, but Spring Data still stores them, so queries can
	 * match on them by field name.
	 */
	private boolean serviceAcct;
	private String cloudName;
	/**
	 * Spring Data stores the enum by its constant name, ONEDRIVE or GOOGLE_DRIVE. Renaming a
	 * constant leaves stored records with a name that no longer maps to any constant.
	 */
	private CloudStorageType cloudStorageType;
	private String accessToken;
	private String refreshToken;
	private String authenticationToken;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String emailId;
	private String accountId;
	private String sharePointUrl;

	public ObjectId getUserId() {
		return userId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public CloudStorageType getCloudStorageType() {
		return cloudStorageType;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}
}
