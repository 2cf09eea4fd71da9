/*
 * Maps a blocklist entry made of a user name, a response code and a local host string, all set
 * through setters only.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "blackListUser")
public class BlackListUser {

	@Id
	private ObjectId id;
	private String userName;
	private String responseCode;
	private String localHost;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public void setLocalHost(String localHost) {
		this.localHost = localHost;
	}
}
