/*
 * Maps one audit entry in the auditHistory collection: who acted, the object acted on and the
 * object used, a numeric action type and a long timestamp; only actionType can be read back here.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "auditHistory")
public class AuditHistory {

	/**
	 * Spring Data maps this field to the document's _id; it stays null until the entry is saved,
	 * when an ObjectId is generated.
	 */
	@Id
	private ObjectId id;
	private String action;
	private String actionByUserName;
	private String actionOnObject;
	private String actionUsingObject;
	private int actionType;
	private long timestamp;

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public void setActionOnObject(String actionOnObject) {
		this.actionOnObject = actionOnObject;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
