package com.torlelin.image.agent.appiphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.DumpFactory;
import com.torlelin.image.agent.DumpType;
import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.licenseutil.LicenseManager;

/** An iOS device held by a device host agent on loopback, driven as the iOS device drives it. */
public class RemoteIosControlTest {

	@ClassRule
	public static TemporaryFolder dataDir = new TemporaryFolder();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/** "Service.method" and its arguments, in the order the agent got them. */
	private final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());
	/** The agent's answer by "Service.method"; a Throwable is thrown back. */
	private final Map<String, Object> replies = new ConcurrentHashMap<>();
	private HttpServer agent;

	@BeforeClass
	public static void startAsTheProgramDoes() {
		// the settings file lives in the program's data folder, here a temporary one
		System.setProperty("java.io.tmpdir", dataDir.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		// the licence manager the program starts (its check refuses with no licence) and the model with its project
		LicenseManager.getInstance();
		DeviceSelection.init();
	}

	@Before
	public void startAgent() throws Exception {
		replies.put("AgentManagementService.getVersion", "11.8.0");
		replies.put("IosDevicesService.isXCConnectionAvailable", true);
		agent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		agent.createContext("/remoting/", exchange -> {
			String service = exchange.getRequestURI().getPath().substring("/remoting/".length());
			Object reply;
			if (service.equals("uploadFile")) {
				calls.add(Arrays.asList(exchange.getRequestURI().getQuery(),
						new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8)));
				reply = replies.getOrDefault("uploadFile", "/uploads/agent-test.ipa");
				int status = reply instanceof Integer ? (Integer) reply : 200;
				byte[] body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
				return;
			}
			try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
				RemoteInvocation invocation = (RemoteInvocation) in.readObject();
				List<Object> call = new ArrayList<>();
				call.add(service + "." + invocation.getMethodName());
				call.addAll(Arrays.asList(invocation.getArguments()));
				calls.add(call);
				reply = replies.get(call.get(0));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			exchange.getResponseHeaders().add("Content-Type", "application/x-java-serialized-object");
			exchange.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
				// as a service exporter does, a failure of the service comes back wrapped
				out.writeObject(reply instanceof Throwable
						? new RemoteInvocationResult(new InvocationTargetException((Throwable) reply))
						: new RemoteInvocationResult(reply));
			}
			exchange.close();
		});
		agent.start();
	}

	@After
	public void stopAgent() {
		agent.stop(0);
	}

	private DeviceInfoImpl device(String serial) {
		DeviceInfoImpl device = new DeviceInfoImpl(serial, "IOS_APP");
		device.setRemote(true);
		device.setAgentHost(InetAddress.getLoopbackAddress().getHostAddress() + ":" + agent.getAddress().getPort());
		device.setVersionNumber(12.0);
		device.setIosModel(IosDeviceModel.iPhone9_2);
		return device;
	}

	@Test(timeout = 60000)
	public void tapsSwipesAndKeysReachTheAgentInDevicePoints() {
		DeviceInfoImpl device = device("agent-test-ios-input");
		IosInjector injector = new IosInjector(device, new IosAppDevice(device), true, false, true);
		// a delta frame with no full frame before it is not taken for the screen
		injector.storeScreenImage(true, new BufferedImage(1242, 2208, BufferedImage.TYPE_INT_RGB));
		assertNull(injector.getScreenImage());
		// a 1242 x 2208 screen has 3 pixels a point
		injector.storeScreenImage(false, new BufferedImage(1242, 2208, BufferedImage.TYPE_INT_RGB));
		injector.hoverAt(300, 600);
		injector.pressAt(30, 60);
		injector.releaseAt(600, 900);
		injector.typeChar('\n');

		List<List<Object>> sent = calls.stream().filter(c -> c.get(0).toString().startsWith("IosAutomationService."))
				.collect(Collectors.toList());
		assertEquals(3, sent.size());
		assertEquals(Arrays.asList("IosAutomationService.click", "agent-test-ios-input", 100, 200, false), sent.get(0));
		assertEquals(Arrays.asList("IosAutomationService.sendSwipe", "agent-test-ios-input", 10, 20, 200, 300),
				sent.get(1).subList(0, 6));
		assertEquals(Arrays.asList(false, 0), sent.get(1).subList(7, 9));
		assertEquals(Arrays.asList("IosAutomationService.type", "agent-test-ios-input", "\n"), sent.get(2));

		// the agent reports its automation gone: the next tap opens a new connection first
		replies.put("IosAutomationService.click", new InternalException(null, "paltielX is not alive on device", "DEVICE_INTERACTION"));
		try {
			injector.hoverAt(3, 3);
			fail("the agent's failure was not passed on");
		} catch (InternalException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("paltielX is not alive"));
		}
		replies.remove("IosAutomationService.click");
		calls.clear();
		injector.hoverAt(3, 3);
		assertEquals("IosDevicesService.isXCConnectionAvailable", calls.get(calls.size() - 2).get(0));
		assertEquals(Arrays.asList("IosAutomationService.click", "agent-test-ios-input", 1, 1, false), calls.get(calls.size() - 1));
	}

	@Test(timeout = 60000)
	public void appsAreUploadedInstalledAndLaunchedThroughTheAgent() throws Exception {
		DeviceInfoImpl device = device("agent-test-ios-apps");
		File ipa = folder.newFile("agent-test.ipa");
		Files.write(ipa.toPath(), "ipa bytes".getBytes(StandardCharsets.UTF_8));

		IosDeviceController.remoteInstall(device, ipa.getPath());
		assertTrue(IosDeviceController.startIosApp(device, "com.agent.test"));
		assertEquals(Arrays.asList(Arrays.asList("fileName=agent-test.ipa", "ipa bytes"),
				Arrays.asList("IosDevicesService.installApplication", "/uploads/agent-test.ipa", "agent-test-ios-apps"),
				Arrays.asList("IosDevicesService.startApplication", "agent-test-ios-apps", "com.agent.test")), calls);
	}

	@Test(timeout = 60000)
	public void agentRefusalsEndTheInstallOrLaunch() throws Exception {
		DeviceInfoImpl device = device("agent-test-ios-refused");
		File ipa = folder.newFile("agent-test.ipa");
		replies.put("uploadFile", 500);
		IosDeviceController.remoteInstall(device, ipa.getPath());
		assertEquals("an upload the agent refused was installed", 1, calls.size());

		replies.put("IosDevicesService.startApplication", new IllegalStateException("no such application"));
		assertFalse(IosDeviceController.startIosApp(device, "com.agent.test"));
		replies.put("IosDevicesService.startApplication", new IllegalStateException("User interaction is needed"));
		try {
			IosDeviceController.startIosApp(device, "com.agent.test");
			fail("a launch that needs the bridge app started by hand was not reported");
		} catch (InternalException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Launch iOS Bridge Application"));
		}
	}

	private static String frame(int x, int y, int w, int h) {
		return "\"accessibilityFrame\":{\"origin\":{\"x\":" + x + ",\"y\":" + y + "},\"size\":{\"width\":" + w
				+ ",\"height\":" + h + "}}";
	}

	/** A device in XCTest mode whose app shows a user field, a password field and a Login button. */
	private IosAppDevice loginScreen(String serial) throws Exception {
		replies.put("IosAutomationService.dump", "{\"class\":\"XCUIElementTypeApplication\",\"bundleId\":\"com.agent.test\","
				+ frame(0, 0, 414, 736) + ",\"subviews\":[{\"class\":\"XCUIElementTypeTextField\",\"placeholder\":\"User\","
				+ frame(20, 100, 200, 30) + "},{\"class\":\"XCUIElementTypeSecureTextField\",\"placeholder\":\"Password\","
				+ frame(20, 150, 200, 30) + "},{\"class\":\"XCUIElementTypeButton\",\"label\":\"Login\","
				+ frame(20, 400, 80, 30) + "}]}");
		replies.put("IosAutomationService.didHandleAllAlerts", true);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1242, 2208, BufferedImage.TYPE_INT_RGB), "png", png);
		replies.put("IosScreenService.getOneSlicedImage", new IosSlicedImage("{\"resetInstraction\":{}}", png.toByteArray()));
		// the device runs in XCTest (non-instrumented) mode and its screen comes from the agent's screen service
		ImageStudioConfiguration.getInstance2().setValue(ProjectProperty.IOS_SCREENSHOTER_USE_PALTIELX, "false");
		IosAppDevice ios = new IosAppDevice(device(serial));
		ios.saveSetting("enable-non-instrumented-mode", "true");
		ios.reboot();
		return ios;
	}

	/** A client's session, as the XML-RPC factory makes it, with the ready device selected as setDevice selects it. */
	private static Controller session(IosAppDevice ios) {
		ios.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(ios);
		Controller agent = new Controller("clientID:agent-test");
		agent.setDeviceName(ios.getFullName());
		agent.setDefaultTimeout(0);
		return agent;
	}

	@Test(timeout = 60000)
	public void xpathOnTheXcTestDumpTapsTheElementItNamesAtItsCentre() throws Exception {
		IosAppDevice ios = loginScreen("agent-test-ios-dump");
		ViewNode dump = DumpFactory.createDump(DumpType.APP, ios);
		assertEquals("com.agent.test", dump.getActivity());
		assertEquals(3, dump.getChildren().get(0).getChildren().size());

		Controller agent = session(ios);
		calls.clear();
		assertEquals(true, agent.click("NATIVE", "xpath=//*[@text='Login']", 0, 1).get("status"));
		// the button at (20, 400) sized 80 x 30 points is tapped at its centre
		assertEquals(Arrays.asList(Arrays.asList("IosAutomationService.click", "agent-test-ios-dump", 60, 415, false)),
				calls.stream().filter(c -> c.get(0).equals("IosAutomationService.click")).collect(Collectors.toList()));
		calls.clear();
		agent.initCommandParams();
		String miss = String.valueOf(agent.click("NATIVE", "xpath=//*[@text='Sign up']", 0, 1).get("errorMessage"));
		assertTrue(miss, miss.endsWith("was not found"));
		assertTrue(calls.stream().anyMatch(c -> c.get(0).equals("IosAutomationService.dump")));
		assertFalse(calls.stream().anyMatch(c -> c.get(0).equals("IosAutomationService.click")));
	}

	@Test(timeout = 60000)
	public void elementCommandsReadTheXcTestDumpNodeAndSetItThroughTheAgent() throws Exception {
		Controller agent = session(loginScreen("agent-test-ios-elements"));
		assertEquals("Login", agent.elementGetText("NATIVE", "xpath=//*[@text='Login']", 0).get("text"));
		agent.initCommandParams();
		assertEquals("UIAButton", agent.elementGetProperty("NATIVE", "xpath=//*[@text='Login']", 0, "class").get("text"));
		agent.initCommandParams();
		calls.clear();
		assertEquals(true, agent.elementSetProperty("NATIVE", "xpath=//*[@class='UIATextField']", 0, "text", "bob").get("status"));
		// the user field, by its class and bounds, is set to the value by the agent
		assertEquals(Arrays.asList("IosAutomationService.select", "agent-test-ios-elements", "UIATextField", 60, 300, 600, 90, "0", "bob", true),
				calls.stream().filter(c -> c.get(0).equals("IosAutomationService.select")).findFirst().get().subList(0, 10));
		agent.initCommandParams();
		String miss = String.valueOf(agent.elementGetText("NATIVE", "xpath=//*[@text='Sign up']", 0).get("errorMessage"));
		assertTrue(miss, miss.endsWith("was not found"));
	}
}
