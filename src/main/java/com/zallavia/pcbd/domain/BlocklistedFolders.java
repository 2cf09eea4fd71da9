/*
 * Maps the blocklistedFolders collection; only the ObjectId id is declared.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "blocklistedFolders")
public class BlocklistedFolders {

	@Id
	private ObjectId id;
}
