package com.torlelin.image.agent.appium.jsonwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.licenseutil.LicenseManager;

/** The endpoint as the start opens it, after its licence check found no licence: each route reaches its handler over HTTP. */
public class JsonwpServerTest {

	private static JsonwpServer server;

	@BeforeClass
	public static void startAsTheProgramDoes() throws IOException {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
		LicenseManager.getInstance().validate(false);
		for (String name : new String[] { "Phone", "Tablet" }) {
			DeviceInfoImpl info = new DeviceInfoImpl(name, "sn-" + name, DeviceType.ANDROID);
			info.setHost("usb");
			Device device = AdbBridgeManager.createDevice(info);
			device.setState(DeviceStatus.Ready);
			DeviceManager.getInstance().addDevice(device);
		}
		server = JsonwpServer.start(0);
	}

	/** Answers the status code and body of one request. */
	private static Object[] call(String method, String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/wd/hub" + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = connection.getResponseCode();
		try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new Object[] { code, in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8) };
		}
	}

	@Test
	public void routesReachTheirHandlers() throws IOException {
		Object[] status = call("GET", "/status", null);
		assertEquals(200, status[0]);
		assertEquals(System.getProperty("os.name"), ((Map<?, ?>) new Gson().fromJson((String) status[1], Map.class).get("os")).get("os.name"));

		Object[] unknown = call("POST", "/session/s9/no_such_route", "{}");
		assertEquals(404, unknown[0]);
		Map<?, ?> error = new Gson().fromJson((String) unknown[1], Map.class);
		assertEquals("s9", error.get("sessionId"));
		assertEquals(9.0, error.get("status"));

		Object[] command = call("GET", "/session/s1/source", null);
		assertEquals(404, command[0]);
		Map<?, ?> noSession = new Gson().fromJson((String) command[1], Map.class);
		assertEquals("s1", noSession.get("sessionId"));
		assertEquals(6.0, noSession.get("status"));

		// the device query picks the device that is locked, which the licence then refuses
		Object[] refused = call("POST", "/session", "{\"desiredCapabilities\":{\"platformName\":\"Android\",\"deviceQuery\":\"@name='Tablet'\",\"newCommandTimeout\":5}}");
		assertEquals(500, refused[0]);
		Map<?, ?> notCreated = new Gson().fromJson((String) refused[1], Map.class);
		assertEquals(33.0, notCreated.get("status"));
		String message = (String) ((Map<?, ?>) notCreated.get("value")).get("message");
		assertTrue(message, message.contains("Failed to set device to: adb:Tablet, No valid license to use the ANDROID device"));

		Object[] noCapabilities = call("POST", "/session", "{\"capabilities\":{}}");
		assertEquals(500, noCapabilities[0]);
		Map<?, ?> noCaps = new Gson().fromJson((String) noCapabilities[1], Map.class);
		assertEquals(33.0, noCaps.get("status"));
		assertEquals("session not created (no desiredCapabilities were sent) ", ((Map<?, ?>) noCaps.get("value")).get("message"));

		Object[] sessions = call("GET", "/sessions", null);
		assertEquals(200, sessions[0]);
		assertEquals(Collections.emptyList(), new Gson().fromJson((String) sessions[1], Object.class));
	}
}
