package com.torlelin.image.agent.appium.jsonwp;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.representation.StringRepresentation;

import com.google.common.collect.ImmutableMap;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class JsonCommandParsingTest {

	@BeforeClass
	public static void startAsTheProgramDoes() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	private static Map<String, Object> parse(CommandName command, Map<String, Object> routed, String body) {
		Request request = new Request(new Method("POST"), "http://localhost:4723/wd/hub/session/s1",
				new StringRepresentation(body, MediaType.APPLICATION_JSON));
		request.getAttributes().putAll(routed);
		return new JsonwpCommandHandler(new HashMap<>(), new HashMap<>(), command).parseCommand(request).parameters;
	}

	@Test
	public void urlAndListedBodyParametersReachTheCommand() {
		assertEquals(ImmutableMap.of("sessionId", "s1", "id", "7", "using", "xpath", "value", "//a"),
				parse(CommandName.FIND_CHILD_ELEMENT, ImmutableMap.of("sessionId", "s1", "id", "7"),
						"{\"using\":\"xpath\",\"value\":\"//a\",\"extra\":1}"));
		assertEquals("color", parse(CommandName.ELEMENT_GET_CSS_PROPERTY,
				ImmutableMap.of("sessionId", "s1", "id", "7", "propertyname", "color"), "{}").get("propertyName"));
		assertEquals(ImmutableMap.of("sessionId", "s1", "script", "x()"),
				parse(CommandName.EXECUTE_SCRIPT, ImmutableMap.of("sessionId", "s1"), "{\"script\":\"x()\"}"));
	}

	@Test(expected = STAppiumException.class)
	public void missingUrlParameterIsRefused() {
		parse(CommandName.ELEMENT_CLICK, ImmutableMap.of("sessionId", "s1"), "{}");
	}

	@Test
	public void newCommandTimeoutIsReadInSecondsWithDefault() {
		assertEquals(Integer.valueOf(60000), JsonwpCommandHandler.toTimeoutMillis(null));
		assertEquals(Integer.valueOf(12000), JsonwpCommandHandler.toTimeoutMillis(12.9));
		assertEquals(Integer.valueOf(60000), JsonwpCommandHandler.toTimeoutMillis(-3));
	}
}
