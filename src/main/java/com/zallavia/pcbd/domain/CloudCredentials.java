/*
 * Maps one storage provider's access settings: cloud name, container, identity and credential
 * strings, endpoint URL and provider name. Only provider can be changed here.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Credentials of one storage provider of a cloud.
 */
@Document(collection = "cloudCredentials")
public class CloudCredentials {

	@Id
	private ObjectId id;
	private String cloudName;
	private String containerName;
	private String credential;
	private String endPointUrl;
	private String identity;
	private String provider;

	public String getCloudName() {
		return cloudName;
	}

	public String getContainerName() {
		return containerName;
	}

	public String getCredential() {
		return credential;
	}

	public String getEndPointUrl() {
		return endPointUrl;
	}

	public String getIdentity() {
		return identity;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}
}
