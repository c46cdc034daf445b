package com.torlelin.image.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.Headless;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceBootstrap;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.android.UiAutomatorDevice;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.session.ScreenshotCommand;
import com.torlelin.licenseutil.LicenseManager;

/**
 * The agent as the start opens it with -port, from just behind the licence check (the steps
 * Headless.startup runs after it), driven over XML-RPC as a client does. A fake adb host lists one
 * device and forwards its ports to a fake automator app, whose dump holds a Login button, a text
 * field and a list of three items; the adb program is a script that records its calls.
 */
public class AgentPortTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String SERIAL = "agent-test-1";
	private static final String DUMP = "{\"index\":0,\"class\":\"android.widget.FrameLayout\",\"bounds\":\"[0,0][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
			+ "{\"index\":0,\"class\":\"android.widget.Button\",\"text\":\"Login\",\"bounds\":\"[100,300][500,400]\",\"clickable\":true,\"enabled\":true,\"visibleToUser\":true,\"child\":[]},"
			+ "{\"index\":1,\"class\":\"android.widget.EditText\",\"resource-id\":\"com.app:id/user\",\"text\":\"guest\",\"content-desc\":\"Who's there?\",\"bounds\":\"[100,500][900,600]\",\"enabled\":true,\"visibleToUser\":true,\"child\":[]},"
			+ "{\"index\":2,\"class\":\"android.widget.ListView\",\"bounds\":\"[0,700][1080,1000]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
			+ item(0) + "," + item(1) + "," + item(2) + "]}]}";
	private static final String LOGIN = "xpath=//*[@text='Login']", FIELD = "xpath=//*[@resource-id='com.app:id/user']";

	private static String userDir, tmpDir;
	private static ServerSocket adbHost;
	private static File adbLog;
	private static int port;
	/** The commands the automator app was sent, as "name [params]". */
	private static final BlockingQueue<String> automator = new LinkedBlockingQueue<>();
	private static final List<Closeable> open = new CopyOnWriteArrayList<>();
	private static byte[] frame;

	private static String item(int i) {
		return "{\"index\":" + i + ",\"class\":\"android.widget.TextView\",\"text\":\"Item " + i + "\",\"bounds\":\"[0," + (700 + 100 * i)
				+ "][1080," + (800 + 100 * i) + "]\",\"enabled\":true,\"visibleToUser\":true,\"child\":[]}";
	}

	@BeforeClass
	public static void startBehindTheLicenceCheck() throws Exception {
		userDir = System.getProperty("user.dir");
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("user.dir", tmp.getRoot().getPath());
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		// the adb program in the program's bin/adb, beside the automator app it installs
		File adb = new File(tmp.getRoot(), "bin/adb/adb.exe");
		adb.getParentFile().mkdirs();
		new File(adb.getParentFile(), "uiautomator.test.apk").createNewFile();
		adbLog = new File(tmp.getRoot(), "adb.log");
		String run = tmp.getRoot() + "/run";
		Files.write(adb.toPath(), ("#!/bin/sh\necho \"$@\" >> '" + adbLog + "'\n"
				+ "case \"$*\" in version) echo 'Android Debug Bridge version 1.0.41';; devices) printf 'List of devices attached\\n" + SERIAL + "\\tdevice\\n';;\n"
				+ " *' install '*|*'pm uninstall'*) echo Success;; *'list instrumentation'*) echo instrumentation:" + UiAutomatorDevice.UI_AUTOMATOR_PACKAGE + "/x;;\n"
				+ " *'am instrument'*) touch '" + run + "';; *force-stop*) rm -f '" + run + "';;\n"
				+ " *' ps '*) [ -f '" + run + "' ] && echo 'shell 4242 " + UiAutomatorDevice.UI_AUTOMATOR_PACKAGE + "';; esac\n").getBytes(StandardCharsets.UTF_8));
		adb.setExecutable(true);
		BufferedImage red = new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 1080, 1920);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		frame = png.toByteArray();

		adbHost = serve(0, AgentPortTest::answerAdb);
		System.setProperty("ANDROID_ADB_SERVER_PORT", String.valueOf(adbHost.getLocalPort()));
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String[] args = { "-port=" + port, "-app", "default.android.screenshooter=uiautomator" };
		AgentFlags.headless = true;
		Headless.parseArgs(args);
		Headless.applyAppArgs(args);
		LicenseManager.getInstance().validate(false);
		DeviceBootstrap.init();
		ControllerManager.getInstance().init();
	}

	@AfterClass
	public static void restore() throws IOException {
		System.setProperty("user.dir", userDir);
		System.setProperty("java.io.tmpdir", tmpDir);
		for (Closeable c : open) c.close();
	}

	private interface Connection { void run(Socket s) throws Exception; }

	private static ServerSocket serve(int localPort, Connection connection) throws IOException {
		ServerSocket server = new ServerSocket(localPort, 5, InetAddress.getLoopbackAddress());
		open.add(server);
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					open.add(s);
					Thread t = new Thread(() -> { try (Socket c = s) { connection.run(c); } catch (Exception ended) { } });
					t.setDaemon(true);
					t.start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	/**
	 * The adb host protocol: the device list, the device's properties for getprop, and a forward
	 * of a local port to the automator app.
	 */
	private static void answerAdb(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		while (true) {
			byte[] length = new byte[4];
			in.readFully(length);
			byte[] bytes = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII), 16)];
			in.readFully(bytes);
			String request = new String(bytes, StandardCharsets.UTF_8);
			if (request.startsWith("host:transport:")) {
				out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
				continue;
			}
			String answer = request.equals("host:track-devices") ? SERIAL + "\tdevice\n" : null;
			if (answer != null) {
				out.write(("OKAY" + String.format("%04x", answer.length()) + answer).getBytes(StandardCharsets.US_ASCII));
				out.flush();
				while (in.read() != -1) {
					// the list stays open until the bridge closes it
				}
			} else if (request.startsWith("shell:getprop")) {
				out.write("OKAY[ro.build.version.release]: [9]\n[sys.boot_completed]: [1]\n".getBytes(StandardCharsets.US_ASCII));
			} else if (request.contains(":forward:")) {
				serve(Integer.parseInt(request.split(":forward:(norebind:)?tcp:")[1].split(";")[0]), AgentPortTest::answerAutomator);
				out.write("OKAYOKAY".getBytes(StandardCharsets.US_ASCII));
			} else {
				out.write("FAIL0007unknown".getBytes(StandardCharsets.US_ASCII));
			}
			out.flush();
			return;
		}
	}

	/** The automator app: it answers commands (the dump with DUMP) and sends a frame whenever one is asked for or accepted. */
	private static void answerAutomator(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		byte[] header = ("{\"index\":1,\"rate\":1,\"width\":1080,\"height\":1920,\"resetInstraction\":{\"size\":" + frame.length + "}}").getBytes(StandardCharsets.UTF_8);
		boolean on = false;
		for (String line; (line = in.readLine()) != null; ) {
			on = line.contains("take_screenShot") ? line.contains("true") : on;
			if (on && (line.contains("take_screenShot") || line.contains("screen_accept"))) {
				out.writeInt(header.length);
				out.write(header);
				out.write(frame);
			} else if (line.contains("\"command\"")) {
				JSONObject json = new JSONObject(line);
				automator.add(json.getString("command") + " " + json.getJSONArray("params"));
				if (json.getString("response").equals("true")) {
					out.write((new JSONObject().put("status", true).put("result", line.contains("richDump") ? "[" + DUMP + "]" : "true") + "\n")
							.getBytes(StandardCharsets.UTF_8));
				}
			}
			out.flush();
		}
	}

	private static Map<?, ?> call(String method, Object... params) throws Exception {
		automator.clear();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		Object[] withId = new Object[params.length + 1];
		withId[0] = "clientID:agent-test";
		System.arraycopy(params, 0, withId, 1, params.length);
		return (Map<?, ?>) client.execute(method, withId);
	}

	/** The error message of a command; "OK" when it succeeded. */
	private static String error(String method, Object... params) throws Exception {
		Map<?, ?> reply = call(method, params);
		return Boolean.TRUE.equals(reply.get("status")) ? "OK" : String.valueOf(reply.get("errorMessage"));
	}

	/** The automator app was sent a command that starts so. */
	private static void expect(String start) throws InterruptedException {
		List<String> got = new ArrayList<>();
		for (String c; (c = automator.poll(5, TimeUnit.SECONDS)) != null; ) {
			got.add(c);
			if (c.startsWith(start)) return;
		}
		throw new AssertionError("no " + start + "... among " + got);
	}

	private static String adbCalls() throws IOException {
		return adbLog.exists() ? new String(Files.readAllBytes(adbLog.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * The session of this client with the fake host's device set, as setDevice sets it once the
	 * device's licence check passes (here it refuses), with no wait for elements.
	 */
	private static synchronized Controller session() throws Exception {
		call("agent.setDefaultTimeout", 0);
		Controller session = AgentManager.clientsById.get("localPort:" + port).controller;
		if (session.getDeviceName() == null) {
			Device device = null;
			for (int i = 0; i < 100 && (device == null || device.getState() != DeviceStatus.Ready); i++, Thread.sleep(100)) {
				device = DeviceManager.getInstance().findOrCreateDevice("adb:" + SERIAL);
			}
			assertTrue(String.valueOf(call("agent.setDevice", "adb:" + SERIAL).get("errorMessage")).endsWith("No valid license to use the ANDROID device"));
			session.setDeviceName(device.getFullName());
			session.setDeviceInfo(device.getDeviceInfo());
		}
		return session;
	}

	/** The agent listens on its port and answers the ping, its devices and its free port. */
	@Test(timeout = 60000)
	public void agentAnswersPingDevicesAndItsPort() throws Exception {
		Map<?, ?> ping = call("agent.pingServer");
		assertEquals(true, ping.get("status"));
		assertNotEquals("unknown", ping.get("text"));

		String devices = "";
		for (int i = 0; i < 20 && !devices.contains("serialnumber=\"" + SERIAL + "\""); i++, Thread.sleep(500)) {
			devices = (String) call("agent.getDevicesInformation").get("text");
		}
		assertTrue(devices, devices.contains("serialnumber=\"" + SERIAL + "\""));

		assertEquals(String.valueOf(port), call("agent.getAvailableAgentPort").get("text"));
		assertEquals(String.valueOf(port), call("agent.getAvilableAgentPort").get("text"));
	}

	/** A connected device is listed with its own audio support. */
	@Test(timeout = 120000)
	public void connectedDeviceIsListedWithItsAudioSupport() throws Exception {
		session();
		Device device = DeviceManager.getInstance().findOrCreateDevice("adb:" + SERIAL);
		// as a device info update that reports audio support sets it
		device.setAudioSupported(true);
		try {
			String devices = (String) call("agent.getDevicesInformation").get("text");
			assertTrue(devices, devices.contains("audio=\"true\""));
		} finally {
			device.setAudioSupported(false);
		}
	}

	/** A device the agent does not know is refused with a plain message. */
	@Test(timeout = 60000)
	public void unknownDeviceIsRefusedPlainly() throws Exception {
		Map<?, ?> reply = call("agent.setDevice", "adb:agent-test-none");
		assertEquals(false, reply.get("status"));
		assertTrue(String.valueOf(reply.get("errorMessage")), String.valueOf(reply.get("errorMessage")).endsWith("Failed to identify device adb:agent-test-none"));
	}

	/** Device commands act on the device's elements and applications. */
	@Test(timeout = 120000)
	public void deviceCommandsActOnTheElementsAndApplications() throws Exception {
		session();
		call("agent.click", "NATIVE", LOGIN, 0, 1);
		expect("performClick [\"300\",\"350\",");
		call("agent.elementSendText", "NATIVE", FIELD, 0, "Hi");
		expect("operate [\"SEND_TEXT\",\"android.widget.EditText\",\"100\",\"500\",\"800\",\"100\",\"4869\"]");
		assertEquals("guest", call("agent.elementGetText", "NATIVE", FIELD, 0).get("text"));
		// "Down" moves the finger up from 200 pixels above the bottom edge, half the screen
		call("agent.swipe", "Down", 200, 500);
		expect("swipe2 [\"[{\\\"x\\\":540,\\\"y\\\":1720},{\\\"x\\\":540,\\\"y\\\":1240},{\\\"x\\\":540,\\\"y\\\":760}");
		call("agent.drag", "NATIVE", LOGIN, 0, 100, 50, 500);
		expect("swipe2 [\"[{\\\"x\\\":300,\\\"y\\\":350},{\\\"x\\\":350,\\\"y\\\":375},{\\\"x\\\":400,\\\"y\\\":400}");
		call("agent.launch", "com.app/.Main", false, false);
		assertTrue(adbCalls().contains("-s " + SERIAL + " shell am start -a android.intent.action.MAIN -n com.app/.Main\n"));
		call("agent.uninstall", "com.app");
		assertTrue(adbCalls().contains("-s " + SERIAL + " shell pm uninstall com.app\n"));

		Map<?, ?> missing = call("agent.click", "NATIVE", "xpath=//*[@text='Nope']", 0, 1);
		assertEquals(false, missing.get("status"));
		assertTrue(String.valueOf(missing.get("errorMessage")).endsWith("not found"));
		assertTrue(automator.stream().noneMatch(c -> c.startsWith("performClick")));
	}

	/** A field is found by its content description, an apostrophe in it too. */
	@Test(timeout = 120000)
	public void aFieldIsFoundByADescriptionWithAnApostrophe() throws Exception {
		session();
		assertEquals(true, call("agent.click", "NATIVE", "contentDescription=Who's there?", 0, 1).get("status"));
		expect("performClick [\"500\",\"550\",");
	}

	@Test(timeout = 120000)
	public void whatTheDeviceCannotDoFailsWithItsMessage() throws Exception {
		session();
		String[][] cases = {
			{ "Unknown device action Fly", error("agent.deviceAction", "Fly") },
			// a gesture step needs a started gesture; Android devices have no multi-touch
			{ "Gesture must be started before adding events", error("agent.multiTouchDown", "NATIVE", LOGIN, 0, 0) },
			{ "OK", error("agent.startMultiGesture", "two fingers") },
			{ "OK", error("agent.multiTouchDown", "NATIVE", LOGIN, 0, 0) },
			{ "This option is not supported on this device", error("agent.performMultiGesture") },
			{ "Class android.widget.Button is not supported for ElementSetProperty", error("agent.elementSetProperty", "NATIVE", LOGIN, 0, "text", "x") },
			{ "This device is not a cloud device.", error("agent.setNetworkConditions", "3G", 0) } };
		for (String[] c : cases)
			assertTrue(c[1] + " should end with " + c[0], c[1].endsWith(c[0]));
	}

	/** Screen commands give their results: a tap, the screen's image and the whole dump. */
	@Test(timeout = 120000)
	public void screenCommandsGiveTheirResults() throws Exception {
		Controller session = session();
		assertEquals(true, call("agent.clickCoordinate", 300, 350, 1).get("status"));
		expect("performClick [\"300\",\"350\",");
		// a click held down as long as the click down time set
		call("agent.setDefaultClickDownTime", 1000);
		call("agent.clickCoordinate", 300, 350, 1);
		expect("longClick [\"300\",\"350\",\"1000\"]");
		call("agent.setDefaultClickDownTime", 0);

		// capture writes the device's screen and names the file; the Appium-style screenshot sends that image
		File image = new File(String.valueOf(call("agent.capture", "Login screen").get("outFile")));
		BufferedImage shot = ImageIO.read(image);
		assertEquals(Color.RED.getRGB(), shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 2));
		ScreenshotCommand screenshot = new ScreenshotCommand();
		screenshot.setController(session);
		session.initCommandParams();
		CommandResult result = screenshot.execute();
		assertArrayEquals(result.getMessage(), Files.readAllBytes(image.toPath()), Base64.getDecoder().decode(String.valueOf(result.value)));

		String xml = String.valueOf(call("agent.getVisualDump", "native").get("text"));
		for (String text : new String[] { "Login", "guest", "Item 0", "Item 1", "Item 2" })
			assertTrue(xml, xml.contains(" text=\"" + text + "\""));
	}
}
