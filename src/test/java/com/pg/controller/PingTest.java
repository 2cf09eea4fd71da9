/*
 * Sends GET /ping/ and /sync/ping/ to the shared gateway context and expects 200 from each.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.pg.GatewayContext;

class PingTest {

	@Test
	void bothAgentsPingTheGatewayStartedFromItsOwnContext() throws Exception {
		GatewayContext gateway = GatewayContext.get();
		assertEquals(200, gateway.perform(new MockHttpServletRequest("GET", "/ping/")).getStatus());
		assertEquals(200, gateway.perform(new MockHttpServletRequest("GET", "/sync/ping/")).getStatus());
	}
}
