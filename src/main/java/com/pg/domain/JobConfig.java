package com.pg.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Settings of the jobs that push queued files to the clouds, one record per gateway (serverName is
 * the component name).
 */
@Document(collection = "jobConfig")
public class JobConfig {

	@Id
	private ObjectId id;

	private String serverName;

	/** Number of files uploaded at the same time. */
	private int threadCount;

	/** Upload rate in KiB per second (one RateLimiter permit per KiB); 0 means no limit. */
	private double uploadRateKB;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public double getUploadRateKB() {
		return uploadRateKB;
	}

	public void setUploadRateKB(double uploadRateKB) {
		this.uploadRateKB = uploadRateKB;
	}
}
