package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A registered gateway; gatewayName is its host name.
 */
@Document(collection = "privacyGateway")
public class PrivacyGateway {

	@Id
	private ObjectId id;
	private String gatewayName;

	public String getGatewayName() {
		return gatewayName;
	}
}
