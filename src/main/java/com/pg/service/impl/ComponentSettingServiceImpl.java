/*
 * Looks up gateway settings in MongoDB through MongoTemplate, with one findOne per call, returning
 * null when nothing matches.
 */
package com.pg.service.impl;

import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.pcbd.domain.Components;
import com.pg.service.ComponentSettingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Reads the component record and the cloud property element straight from MongoDB. The product is
 * single-tenant, so the cloud id selects nothing.
 */
@Service
public class ComponentSettingServiceImpl implements ComponentSettingService {

	private static Logger logger = LoggerFactory.getLogger(ComponentSettingServiceImpl.class);

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Setter used when the template is wired without field injection.
	 */
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public Components getComponents(String componentName, int cloudId) {
		logger.debug("Reading component " + componentName);
		// An exact match on the componentName field; if several documents match, findOne returns
		// only one of them.
		return mongoTemplate.findOne(new Query(Criteria.where("componentName").is(componentName)), Components.class);
	}

	@Override
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		// An empty query matches any document, so this returns whichever CloudPropertyElement
		// document Mongo yields first, or null when the collection is empty.
		return mongoTemplate.findOne(new Query(), CloudPropertyElement.class);
	}
}
