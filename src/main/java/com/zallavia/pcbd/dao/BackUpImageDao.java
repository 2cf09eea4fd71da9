package com.zallavia.pcbd.dao;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

/**
 * Versions of backed-up files and folders. Each device keeps them in its own collection
 * (Device.getDestCollection()); every version is a document of its own. The product is
 * single-tenant, so cloud ids and names select nothing.
 */
public class BackUpImageDao {

	private static Logger logger = LoggerFactory.getLogger(BackUpImageDao.class);

	/** Newest version first: by server modification time, then by id. */
	public static final Sort NEWEST_FIRST = Sort.by(Sort.Direction.DESC, "lastServerModifiedTime", "id");

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/** The device's backup collection, or the default one when the device names none. */
	public static String collectionOf(MongoTemplate mongoTemplate, Device device) {
		if (device == null || StringUtils.isEmpty(device.getDestCollection())) {
			return mongoTemplate.getCollectionName(BackUpImage.class);
		}
		return device.getDestCollection();
	}

	/**
	 * Looks the id up in the collection of every device, reading the image as type; null when none
	 * holds it.
	 */
	public static <T> T findInAnyDevice(MongoTemplate mongoTemplate, ObjectId id, Class<T> type) {
		Set<String> collections = new LinkedHashSet<>();
		for (Device device : mongoTemplate.findAll(Device.class)) {
			collections.add(collectionOf(mongoTemplate, device));
		}
		collections.add(collectionOf(mongoTemplate, null));
		for (String collection : collections) {
			T image = mongoTemplate.findById(id, type, collection);
			if (image != null) {
				return image;
			}
		}
		return null;
	}

	public void deleteRevision(int cloudId, String cloudName, BackUpImage image, Device device) {
		logger.debug("Deleting revision " + image.getId());
		mongoTemplate.remove(new Query(Criteria.where("id").is(image.getId())), BackUpImage.class,
				collectionOf(mongoTemplate, device));
	}

	/**
	 * The newest entry named fileName in folderPath. Reads always go to the primary: the setting
	 * for secondary reads is never on.
	 */
	public BackUpImage getBackUpImageForFile(int cloudId, String cloudName, String fileName, String folderPath,
			Device device, boolean readFromSecondary) {
		Query query = new Query(Criteria.where("fileName").is(fileName).and("devicePath").is(folderPath));
		return mongoTemplate.findOne(query.with(NEWEST_FIRST), BackUpImage.class, collectionOf(mongoTemplate, device));
	}

	public BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName,
			Device device) {
		return getBackUpImageForFile(cloudId, cloudName, fileName, null, device, false);
	}

	public BackUpImage getBackupFileForID(int cloudId, ObjectId id, String userName, Device device) {
		if (device == null) {
			return findInAnyDevice(mongoTemplate, id, BackUpImage.class);
		}
		return mongoTemplate.findById(id, BackUpImage.class, collectionOf(mongoTemplate, device));
	}

	public BackUpImage getBackupFileForIDOnly(int cloudId, ObjectId id) {
		return findInAnyDevice(mongoTemplate, id, BackUpImage.class);
	}

	/** All versions of devicePath/fileName, deleted ones included, newest first. */
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath,
			Device device) {
		Query query = new Query(Criteria.where("fileName").is(fileName).and("devicePath").is(devicePath));
		return mongoTemplate.find(query.with(NEWEST_FIRST), BackUpImage.class, collectionOf(mongoTemplate, device));
	}

	/** Inserts or updates the image; a new image gets its id here. */
	public void saveImageToBackUp(int cloudId, BackUpImage image, Device device) {
		mongoTemplate.save(image, collectionOf(mongoTemplate, device));
	}

	public void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage image, Device device) {
		saveImageToBackUp(cloudId, image, device);
	}
}
