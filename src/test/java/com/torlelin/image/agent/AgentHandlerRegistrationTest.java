package com.torlelin.image.agent;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.junit.Test;

import com.torlelin.image.agent.qtpaddin.QtpAddinController;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class AgentHandlerRegistrationTest {

	/** The mapping as AgentServer.startOnPort builds it; its worker factory past this needs the licence. */
	@Test
	public void handlersRegisterAsTheServerDoesWithoutInternalMethods() throws Exception {
		PropertyHandlerMapping mapping = new AgentHandlerMapping(null);
		mapping.setRequestProcessorFactoryFactory(AgentManager.getInstance());
		mapping.setVoidMethodEnabled(true);
		mapping.addHandler("agent", Controller.class);
		mapping.addHandler("qtpAgent", QtpAddinController.class);
		List<String> methods = Arrays.asList(mapping.getListMethods());
		assertTrue(methods.contains("agent.generateReport"));
		assertFalse(methods.contains("agent.getUiHandler"));
	}

	/** XML-RPC carries no null, so a failure reply without client, port, error or log holds none. */
	@Test
	public void failureReplyWithoutDetailsHoldsNoNull() {
		Map<String, Object> reply = AgentServer.buildResponse(null, null, null, null);
		assertFalse(reply.containsValue(null));
		assertEquals(false, reply.get("status"));
		assertEquals(0, reply.get("port"));
	}

	/** A command served by a handler class is found by the registry's scan and runs up to the licence check. */
	@Test
	public void handlerCommandsAreFoundAndGuardedByTheLicence() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
		Controller controller = new Controller("clientID:agent-test");
		for (Map<String, Object> reply : Arrays.asList(controller.startLoggingDevice("log.txt"), controller.stopLoggingDevice())) {
			assertEquals(false, reply.get("status"));
			assertTrue(String.valueOf(reply.get("errorMessage")).endsWith("No license manager has been started"));
		}
	}
}
