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

import com.google.common.collect.ImmutableSortedMap;
import com.google.gson.Gson;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DummyDevice;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandFactoryImpl;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.licenseutil.LicenseManager;

public class JsonwpCommandHandlerTest {

	@BeforeClass
	public static void startAsTheProgramDoes() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	private static Response handle(CommandName command, String method, String sessionId) {
		return handle(command, method, sessionId, new HashMap<String, CommandFactory>());
	}

	private static Response handle(CommandName command, String method, String sessionId, Map<String, CommandFactory> sessions) {
		Request request = new Request(new Method(method), "http://127.0.0.1:4723/wd/hub/session/" + sessionId, null);
		request.getAttributes().put("sessionId", sessionId);
		Response response = new Response();
		new JsonwpCommandHandler(sessions, new HashMap<String, String>(), command)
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
	public void unmappedRouteIsNotImplemented() {
		Response response = handle(null, "GET", "s1");
		assertEquals(501, response.getStatus().getCode());
		assertEquals(13.0, new Gson().fromJson(response.getEntityAsText(), Map.class).get("status"));
	}

	/**
	 * A new session is made by the create command that NewSessionHandler runs once the device is
	 * locked, from the capabilities a client sends; its page source is then the visual dump of the
	 * device, which GetVisualDump asks the session's controller for. The session begins behind the
	 * licence check: its controller holds the device already.
	 */
	@Test
	public void newSessionIsMadeAndItsPageSourceIsTheDumpOfItsDevice() {
		LicenseManager.getInstance().validate(false);
		DummyDevice device = new DummyDevice("source-phone") {
			{
				deviceInfo = new DeviceInfoImpl("source-phone", "source-phone", DeviceType.ANDROID);
			}

			@Override
			public boolean isZonePresent(String action) {
				return "wake".equals(action);
			}

			@Override
			public ViewNode getDump(CodeLoc options, String... more) {
				SimpleDumpNode root = new SimpleDumpNode(null, "app");
				root.setActivity("com.app.Main");
				return root;
			}
		};
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
		String clientId = "clientID:jsonwp:version=1.00:s2";
		ControllerManager.getInstance().getOrCreateController(null, clientId, null);
		Controller agent = new Controller(clientId);
		agent.setDeviceName(device.getFullName());
		CommandFactory factory = CommandFactoryImpl.create(agent);
		Map<String, Object> caps = new Gson().fromJson("{\"platformName\":\"Android\",\"appiumVersion\":\"1.9\",\"deviceQuery\":\"@name='source-phone'\"}", Map.class);
		CommandResult created = factory.createCommand(CommandName.NEW_SESSSION, ImmutableSortedMap.of("desiredCapabilities", caps)).execute();
		assertTrue(created.getMessage(), created.isSuccess());
		assertEquals("Android", ((Map<?, ?>) created.value).get("platformName"));

		Response response = handle(CommandName.GET_PAGE_SOURCE, "GET", "s2", new HashMap<>(Map.of("s2", factory)));
		assertEquals(200, response.getStatus().getCode());
		Map<?, ?> body = new Gson().fromJson(response.getEntityAsText(), Map.class);
		assertEquals(0.0, body.get("status"));
		assertTrue(String.valueOf(body.get("value")), String.valueOf(body.get("value")).contains("activity=\"com.app.Main\""));
	}

	/** A session asked for another platform than its device's is refused for that reason, which a failed create reports as it is. */
	@Test
	public void newSessionForAnotherPlatformIsRefused() {
		LicenseManager.getInstance().validate(false);
		DummyDevice device = new DummyDevice("android-phone") {
			{
				deviceInfo = new DeviceInfoImpl("android-phone", "android-phone", DeviceType.ANDROID);
			}
		};
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
		Controller agent = new Controller("clientID:jsonwp:version=1.00:s3");
		agent.setDeviceName(device.getFullName());
		CommandResult refused = CommandFactoryImpl.create(agent).createCommand(CommandName.NEW_SESSSION,
				ImmutableSortedMap.of("desiredCapabilities", Map.of("platformName", "iOS"))).execute();
		assertEquals("requested iOS platform but specified a query for an Android device (query=null)", refused.getMessage());
	}
}
