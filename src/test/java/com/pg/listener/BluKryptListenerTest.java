/*
 * Checks two start-up steps: BluKryptListener.contextInitialized sets the isTomcatRunning flag in
 * MemoryStore, and InitiateSettings.initiateComponentProperty throws IllegalStateException when
 * the PG1 component record cannot be found.
 */
package com.pg.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.pg.GatewayContext;
import com.pg.helper.utils.MemoryStore;

class BluKryptListenerTest {

	@Test
	void startMarksTheContainerRunningForTheUploadEndpoints() {
		// The flag is removed first so the assertion proves the listener set it.
		MemoryStore.delete("isTomcatRunning");
		// A null event is passed; the flag is set without reading it.
		new BluKryptListener().contextInitialized(null);
		assertEquals(Boolean.TRUE, MemoryStore.get("isTomcatRunning"));
	}

	/** The settings are loaded at start; without the component's record the start fails instead of going on unset. */
	@Test
	void settingsThatCannotBeLoadedStopTheStart() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		MongoCollection<Document> components = gateway.db.getCollection("components");
		// Renaming the record makes a lookup by PG1 find nothing, without deleting its properties.
		components.updateOne(Filters.eq("componentName", "PG1"), Updates.set("componentName", "PG1-moved"));
		try {
			assertThrows(IllegalStateException.class, () -> gateway.root.getBean(InitiateSettings.class).initiateComponentProperty());
		} finally {
			// The name is restored in all cases so the other tests sharing this database still
			// find PG1.
			components.updateOne(Filters.eq("componentName", "PG1-moved"), Updates.set("componentName", "PG1"));
		}
	}
}
