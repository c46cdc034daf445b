package com.torlelin.image.agent.appium.backend.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.ImmutableSortedMap;
import com.google.gson.Gson;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DummyDevice;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.licenseutil.LicenseManager;

/**
 * Commands of a live Appium session, made by the create command on a phone, as the endpoint runs
 * them once the session's controller holds the device (behind the licence check).
 */
public class SessionCommandsTest {

	private static final List<String> actions = new ArrayList<>();
	private static final List<List<String>> started = new ArrayList<>();
	private static CommandFactory session;

	@BeforeClass
	public static void startASession() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
		LicenseManager.getInstance().validate(false);
		DummyDevice device = new DummyDevice("session-phone") {
			{
				deviceInfo = new DeviceInfoImpl("session-phone", "session-phone", DeviceType.ANDROID);
			}

			@Override
			public boolean isZonePresent(String action) {
				actions.add(action);
				return true;
			}

			@Override
			public void startActivity(String packageName, String activity, String waitPackage, String waitActivity,
					String action, String category, String flags, String extras, boolean stop, long timeout) {
				started.add(Arrays.asList(packageName, activity, waitPackage, waitActivity));
			}
		};
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
		String clientId = "clientID:jsonwp:version=1.00:commands";
		ControllerManager.getInstance().getOrCreateController(null, clientId, null);
		Controller agent = new Controller(clientId);
		agent.setDeviceName(device.getFullName());
		session = CommandFactoryImpl.create(agent);
		Map<String, Object> caps = Map.of("platformName", "Android", "appiumVersion", "1.9", "deviceQuery", "@name='session-phone'");
		CommandResult created = run(CommandName.NEW_SESSSION, "desiredCapabilities", caps);
		assertTrue(created.getMessage(), created.isSuccess());
	}

	private static CommandResult run(CommandName command, Object... params) {
		ImmutableSortedMap.Builder<String, Object> map = ImmutableSortedMap.naturalOrder();
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		return session.createCommand(command, map.build()).execute();
	}

	/** Landscape turns the phone; an orientation that is neither is refused and turns nothing. */
	@Test
	public void anOrientationOtherThanLandscapeOrPortraitIsRefused() {
		actions.clear();
		assertTrue(run(CommandName.SET_SCREEN_ORIENTATION, "orientation", "LANDSCAPE").isSuccess());
		CommandResult refused = run(CommandName.SET_SCREEN_ORIENTATION, "orientation", "upside down");
		assertFalse(refused.isSuccess());
		assertEquals(ErrorCode.BAD_PARAMETERS, refused.err);
		assertEquals(Arrays.asList("Landscape"), actions);
	}

	/** The activity the client waits for is the one it names; without one, the launched one. */
	@Test
	public void startActivityWaitsForTheActivityTheClientNames() {
		started.clear();
		assertTrue(run(CommandName.START_ACTIVITY, "appPackage", "com.shop", "appActivity", ".Splash",
				"appWaitActivity", ".Home", "dontStopAppOnReset", false).isSuccess());
		assertTrue(run(CommandName.START_ACTIVITY, "appPackage", "com.shop", "appActivity", ".Splash",
				"dontStopAppOnReset", false).isSuccess());
		assertEquals(Arrays.asList(Arrays.asList("com.shop", ".Splash", "com.shop", ".Home"),
				Arrays.asList("com.shop", ".Splash", "com.shop", ".Splash")), started);
	}

	/** A "client:" script runs the agent's commands through its client, and reaches no Java class of the agent. */
	@Test
	public void aClientScriptRunsCommandsButNoJavaClass() {
		CommandResult slept = run(CommandName.EXECUTE_SCRIPT, "script", "client:client.sleep(1); 'slept'");
		assertTrue(slept.getMessage(), slept.isSuccess());
		assertEquals("\"slept\"", slept.value);
		CommandResult refused = run(CommandName.EXECUTE_SCRIPT, "script",
				"client:Java.type('java.lang.System').getProperty('user.home')");
		assertEquals(String.valueOf(refused.value), ErrorCode.JAVASCRIPT_ERROR, refused.err);
	}

	/** The text of an element the session never found is an error, not an empty text. */
	@Test
	public void textOfAnUnknownElementIsAnError() {
		CommandResult text = run(CommandName.ELEMENT_GET_TEXT, "id", "no-such-element");
		assertFalse(String.valueOf(text.value), text.isSuccess());
	}

	/** A flag that a client sends as null counts as false, as a flag it leaves out does. */
	@Test
	public void aCreateWithANullFlagMakesTheSession() {
		Map<String, Object> caps = new Gson().fromJson("{\"platformName\":\"Android\",\"appiumVersion\":\"1.9\","
				+ "\"deviceQuery\":\"@name='session-phone'\",\"instrumentApp\":null}", Map.class);
		CommandResult created = run(CommandName.NEW_SESSSION, "desiredCapabilities", caps);
		assertTrue(created.getMessage(), created.isSuccess());
	}

	/** A create that carries no capabilities fails as "session not created", with its own reason. */
	@Test
	public void aCreateWithoutCapabilitiesIsRefusedAsSessionNotCreated() {
		CommandResult refused = run(CommandName.NEW_SESSSION);
		assertEquals(ErrorCode.SESSION_NOT_CREATED, refused.err);
	}
}
