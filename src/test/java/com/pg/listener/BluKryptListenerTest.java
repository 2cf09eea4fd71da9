package com.pg.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.pg.helper.utils.MemoryStore;

class BluKryptListenerTest {

	@Test
	void startMarksTheContainerRunningForTheUploadEndpoints() {
		MemoryStore.delete("isTomcatRunning");
		new BluKryptListener().contextInitialized(null);
		assertEquals(Boolean.TRUE, MemoryStore.get("isTomcatRunning"));
	}
}
