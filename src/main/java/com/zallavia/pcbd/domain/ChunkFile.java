package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A chunk of a stored backup file: com.pg.domain.ChunkFile's properties under this name, with its
 * own id. BeanUtils.copyProperties copies between the two and into ChunkDetail, so the properties
 * carry the same names and types.
 */
@Document(collection = "chunkFile")
public class ChunkFile extends com.pg.domain.ChunkFile {

	@Id
	private ObjectId id;
}
