package com.torlelin.image.agent.appium.jsonwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.representation.StringRepresentation;

import com.google.common.collect.ImmutableSortedMap;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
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
import com.torlelin.image.agent.appium.backend.commands.ContextType;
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
		return handle(command, method, sessionId, sessions, "", null);
	}

	/** A request on the session's route below /session/{sessionId}, with a JSON body or none. */
	private static Response handle(CommandName command, String method, String sessionId, Map<String, CommandFactory> sessions, String path, String body) {
		Request request = new Request(new Method(method), "http://127.0.0.1:4723/wd/hub/session/" + sessionId + path,
				body == null ? null : new StringRepresentation(body, MediaType.APPLICATION_JSON));
		request.getAttributes().put("sessionId", sessionId);
		if (path.startsWith("/element/")) {
			request.getAttributes().put("id", path.split("/")[2]);
		}
		Response response = new Response();
		new JsonwpCommandHandler(sessions, new HashMap<String, String>(), command)
				.handle(request, response);
		return response;
	}

	/** An Android phone that wakes and keeps where it is touched. */
	private static class Phone extends DummyDevice {
		final List<String> touches = new ArrayList<>();

		Phone(String name) {
			super(name);
			deviceInfo = new DeviceInfoImpl(name, name, DeviceType.ANDROID);
		}

		@Override
		public boolean isZonePresent(String action) {
			return "wake".equals(action);
		}

		@Override
		public void sendTouchDown(int x, int y) {
			touches.add(x + "," + y);
		}

		@Override
		public void touchUp() {
		}
	}

	/** A session made on a phone that its controller holds, as a session is left once its device is locked. */
	private static Map<String, CommandFactory> sessionOn(String sessionId, Phone device) {
		return sessionOn(sessionId, device, Map.of("platformName", "Android", "appiumVersion", "1.9"));
	}

	private static Map<String, CommandFactory> sessionOn(String sessionId, Phone device, Map<String, Object> caps) {
		LicenseManager.getInstance().validate(false);
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
		String clientId = "clientID:jsonwp:version=1.00:" + sessionId;
		ControllerManager.getInstance().getOrCreateController(null, clientId, null);
		Controller agent = new Controller(clientId);
		agent.setDeviceName(device.getFullName());
		CommandFactory factory = CommandFactoryImpl.create(agent);
		CommandResult created = factory.createCommand(CommandName.NEW_SESSSION,
				ImmutableSortedMap.of("desiredCapabilities", caps)).execute();
		assertTrue(created.getMessage(), created.isSuccess());
		return new HashMap<>(Map.of(sessionId, factory));
	}

	private static Map<?, ?> body(Response response) {
		return new Gson().fromJson(response.getEntityAsText(), Map.class);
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

	/** A body without a parameter the command needs is refused as such, and the command does not run. */
	@Test
	public void commandWithoutAParameterItNeedsIsRefused() {
		Response response = handle(CommandName.FIND_ELEMENT, "POST", "s4", sessionOn("s4", new Phone("s4-phone")), "/element", "{\"using\":\"xpath\"}");
		assertEquals(400, response.getStatus().getCode());
		assertEquals("invalid argument (Failed to execute command: findElement. Missing parameter: value) ",
				((Map<?, ?>) body(response).get("value")).get("message"));
	}

	/**
	 * In a web session a command the browser driver knows goes to the session's chrome driver, typed
	 * text as it was typed; a driver that cannot be reached is answered as an error.
	 */
	@Test
	public void webSessionCommandGoesToTheChromeDriverAsTyped() throws IOException {
		String[] received = new String[2];
		HttpServer driver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		driver.createContext("/", exchange -> {
			received[0] = exchange.getRequestURI().getPath();
			received[1] = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			byte[] reply = "{\"sessionId\":\"cd-1\",\"status\":0,\"value\":null}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		driver.start();
		Map<String, CommandFactory> sessions = sessionOn("s5", new Phone("s5-phone"));
		CommandFactory factory = sessions.get("s5");
		factory.setWebUrl("http://127.0.0.1:" + driver.getAddress().getPort());
		factory.setReportTitle("cd-1");
		factory.setContextType(ContextType.WEB);
		String typed = "{\"value\":[\"Grüße, 日本\"]}";
		try {
			Response response = handle(CommandName.ELEMENT_SEND_KEYS, "POST", "s5", sessions, "/element/e1/value", typed);
			assertEquals(200, response.getStatus().getCode());
			assertEquals("/session/cd-1/element/e1/value", received[0]);
			assertEquals(typed, received[1]);
		} finally {
			driver.stop(0);
		}

		Response lost = handle(CommandName.ELEMENT_SEND_KEYS, "POST", "s5", sessions, "/element/e1/value", typed);
		assertEquals(500, lost.getStatus().getCode());
		assertEquals("unknown error (Could not forward request to chrome driver) ", ((Map<?, ?>) body(lost).get("value")).get("message"));
	}

	/** In a web session a window that the browser does not have is "no such window", answered as not found. */
	@Test
	public void switchToAWindowTheBrowserLacksIsNotFound() {
		Phone phone = new Phone("s7-phone") {
			@Override
			public List<String> getBrowserTabs() {
				return List.of("CDwindow-1");
			}
		};
		Map<String, CommandFactory> sessions = sessionOn("s7", phone, Map.of("platformName", "Android", "appiumVersion", "1.9", "autoWebview", true));
		Response response = handle(CommandName.SWITCH_TO_WINDOW, "POST", "s7", sessions, "/window", "{\"name\":\"CDwindow-2\"}");
		assertEquals(response.getEntityAsText(), 404, response.getStatus().getCode());
		assertEquals(23.0, body(response).get("status"));
	}

	/** On Android a multi touch of one finger is that finger's steps, played once. */
	@Test
	public void oneFingerMultiTouchOnAndroidTapsOnce() {
		Phone phone = new Phone("s6-phone");
		Map<String, CommandFactory> sessions = sessionOn("s6", phone);
		Response response = handle(CommandName.MULTI_TOUCH_ACTIONS, "POST", "s6", sessions, "/touch/multi/perform",
				"{\"actions\":[[{\"action\":\"tap\",\"options\":{\"x\":120,\"y\":300}}]]}");
		assertEquals(response.getEntityAsText(), 200, response.getStatus().getCode());
		assertEquals(List.of("120,300"), phone.touches);
	}
}
