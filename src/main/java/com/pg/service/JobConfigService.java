package com.pg.service;

import com.pg.domain.JobConfig;

/**
 * Reads the job configuration of a gateway from MongoDB.
 */
public interface JobConfigService {

	/**
	 * The job configuration of the server (component) named serverName, or null when there is none.
	 */
	JobConfig getJobConfigByServerName(int cloudId, String serverName);
}
