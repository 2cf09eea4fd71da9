/*
 * Maps a document of the MongoDB collection syncPolicy; only dedup, kept as a string, can be read,
 * and nothing here sets a field, so values arrive only from documents Spring Data reads.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "syncPolicy")
public class SyncPolicy {

	@Id
	private ObjectId id;
	private String policyName;
	private String dedup;

	public String getDedup() {
		return dedup;
	}
}
