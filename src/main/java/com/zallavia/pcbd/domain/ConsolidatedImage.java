/*
 * Maps a synced file with its name, device path, owner user and a miniCloud flag; only id and the
 * flag are readable here.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A synced file; its versions are FileRevisions.
 */
@Document(collection = "consolidatedImage")
public class ConsolidatedImage {

	/**
	 * FileRevisionDao matches revisions on consolidatedImage.id, which is this id as embedded in
	 * each FileRevision.
	 */
	@Id
	private ObjectId id;
	private String fileName;
	private String devicePath;
	private String userName;
	private boolean miniCloud;

	public ObjectId getId() {
		return id;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}
}
