package com.torlelin.image.agent.appium.jsonwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;

import com.google.gson.Gson;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class JsonwpCommandHandlerTest {

	@BeforeClass
	public static void startAsTheProgramDoes() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	private static Response handle(CommandName command, String method, String sessionId) {
		Request request = new Request(new Method(method), "http://127.0.0.1:4723/wd/hub/session/" + sessionId, null);
		request.getAttributes().put("sessionId", sessionId);
		Response response = new Response();
		new JsonwpCommandHandler(new HashMap<String, CommandFactory>(), new HashMap<String, String>(), command)
				.handle(request, response);
		return response;
	}

	@Test
	public void routeRefusesOtherHttpMethod() {
		Response response = handle(CommandName.GET_SESSION, "POST", "s1");
		assertEquals(405, response.getStatus().getCode());
		assertNull(response.getEntity());
	}

	@Test
	public void unknownSessionGivesNoSuchSessionError() {
		Response response = handle(CommandName.GET_SESSION, "get", "s1");
		assertEquals(404, response.getStatus().getCode());
		Map<?, ?> body = new Gson().fromJson(response.getEntityAsText(), Map.class);
		assertEquals("s1", body.get("sessionId"));
		assertEquals(6.0, body.get("status"));
		assertTrue(String.valueOf(body.get("value")), ((Map<?, ?>) body.get("value")).get("message").toString().startsWith("invalid session id"));
	}

	@Test
	public void unmappedRouteIsNotImplemented() {
		Response response = handle(null, "GET", "s1");
		assertEquals(501, response.getStatus().getCode());
		assertEquals(13.0, new Gson().fromJson(response.getEntityAsText(), Map.class).get("status"));
	}
}
