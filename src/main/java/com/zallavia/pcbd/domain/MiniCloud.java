/*
 * Maps a shared sync folder's name and owner; both are read-only here.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A shared sync folder and its owner.
 */
@Document(collection = "miniCloud")
public class MiniCloud {

	@Id
	private ObjectId id;
	private String miniCloudName;
	/**
	 * owner is a plain string; this class does not link it to a User document.
	 */
	private String owner;

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public String getOwner() {
		return owner;
	}
}
