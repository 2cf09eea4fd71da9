package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored backup file record with its chunk list (distinct from com.pg.domain.BackupFile, into
 * which it is copied with BeanUtils.copyProperties).
 */
@Document(collection = "backupFile")
public class BackupFile {

	@Id
	private ObjectId id;
	private String deviceUUID;
	private List<ChunkFile> chunkFiles;

	public ObjectId getId() {
		return id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}
}
