/*
 * Maps one revision of a synced file, embedding its ConsolidatedImage with no @DBRef and holding a
 * compressed flag.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "fileRevision")
public class FileRevision {

	@Id
	private ObjectId id;
	private ConsolidatedImage consolidatedImage;
	private boolean compressed;

	public ObjectId getId() {
		return id;
	}

	public ConsolidatedImage getConsolidatedImage() {
		return consolidatedImage;
	}

	public boolean isCompressed() {
		return compressed;
	}
}
