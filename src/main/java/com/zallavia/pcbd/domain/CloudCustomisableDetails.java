/*
 * Maps a feature entry that holds only a name. Cloud embeds a list of these, so a feature is found
 * by looking for its name in that list.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A named feature entry of a cloud.
 */
@Document(collection = "cloudCustomisableDetails")
public class CloudCustomisableDetails {

	@Id
	private ObjectId id;
	private String name;

	public String getName() {
		return name;
	}
}
