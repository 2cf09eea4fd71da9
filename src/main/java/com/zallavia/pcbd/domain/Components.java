/*
 * Maps a gateway component by name. Its settings are a string-to-string map, which Spring Data
 * stores as a subdocument keyed by setting name. The getter returns the live map, or null if the
 * map was never stored.
 */
package com.zallavia.pcbd.domain;

import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A gateway component and its settings.
 */
@Document(collection = "components")
public class Components {

	@Id
	private ObjectId id;
	private String componentName;
	private Map<String, String> componentsProperties;

	public String getComponentName() {
		return componentName;
	}

	public Map<String, String> getComponentsProperties() {
		return componentsProperties;
	}
}
