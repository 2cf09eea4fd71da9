package com.pg.service;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Components;

/**
 * Reads this gateway's settings from MongoDB.
 */
public interface ComponentSettingService {

	/**
	 * The component record named componentName, or null when there is none.
	 */
	Components getComponents(String componentName, int cloudId);

	/**
	 * The cloud property element (mount point, SSL auth), or null when there is none.
	 */
	CloudPropertyElement getCloudPropertyElement(int cloudId);
}
