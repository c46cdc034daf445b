package com.torlelin.image.agent.appium.jsonwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.representation.StringRepresentation;

import com.google.gson.Gson;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** The session routes as a router hands requests to them: new session, session list, status, unknown route. */
public class SessionFlowTest {

	private final Map<String, CommandFactory> sessions = new HashMap<>();
	private final Map<String, String> sessionCapabilities = new HashMap<>();

	@BeforeClass
	public static void startAsTheProgramDoes() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	private static Request request(String method, String path, String body) {
		return new Request(new Method(method), "http://127.0.0.1:4723/wd/hub" + path,
				body == null ? null : new StringRepresentation(body, MediaType.APPLICATION_JSON));
	}

	private static Object json(Response response) {
		return new Gson().fromJson(response.getEntityAsText(), Object.class);
	}

	/** The first call on the session's controller is the licence check: with no licence no session is made. */
	@Test
	public void newSessionStopsAtTheLicenceAndIsNotListed() {
		try {
			new NewSessionHandler(sessions, sessionCapabilities, CommandName.NEW_SESSSION).handle(request("POST", "/session",
					"{\"desiredCapabilities\":{\"platformName\":\"Android\",\"newCommandTimeout\":5}}"), new Response());
			fail("a session was started with no licence");
		} catch (IllegalStateException expected) {
			assertEquals("No license manager has been started", expected.getMessage());
		}
		assertTrue(sessions.isEmpty());
		Response list = new Response();
		new SessionListHandler(sessions, sessionCapabilities, null).handle(request("GET", "/sessions", null), list);
		assertEquals(Collections.emptyList(), json(list));
	}

	/** Only sessions whose controller is still held are listed; the list answers GET alone. */
	@Test
	public void sessionListNamesLiveSessionsOnly() {
		ControllerManager.getInstance().getOrCreateController(null, "clientID:jsonwp:version=1.00:live", null);
		sessions.put("live", null);
		sessions.put("ended", null);
		Response list = new Response();
		SessionListHandler handler = new SessionListHandler(sessions, sessionCapabilities, null);
		handler.handle(request("GET", "/sessions", null), list);
		List<Map<String, Object>> expected = Arrays.asList(Map.of("id", "live", "capabilities", Map.of()));
		assertEquals(expected, json(list));

		Response post = new Response();
		handler.handle(request("POST", "/sessions", "{}"), post);
		assertEquals(405, post.getStatus().getCode());
	}
}
