package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.AndroidAppDevice;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.StepReporter;
import com.torlelin.device.StreamSettings;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.IADBCommand;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.PortMapping;
import com.torlelin.device.android.ShellRunner;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.android.adb.screen.injector.DeviceInjector;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenCaptureThread;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.*;

/**
 * The agent's device commands, as a client sends them over XML-RPC, on an Android device whose
 * device end is played by loopback fakes: the automator (commands and screen socket) and adb shell.
 */
public class DeviceCommandsTest {
	// a Login button at [100,300][500,400] and a text field holding "guest"
	private static final String DUMP = "{\"index\":0,\"class\":\"android.widget.FrameLayout\",\"bounds\":\"[0,0][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
			+ "{\"index\":0,\"class\":\"android.widget.Button\",\"text\":\"Login\",\"bounds\":\"[100,300][500,400]\",\"clickable\":true,\"enabled\":true,\"visibleToUser\":true,\"child\":[]},"
			+ "{\"index\":1,\"class\":\"android.widget.EditText\",\"resource-id\":\"com.app:id/user\",\"text\":\"guest\",\"bounds\":\"[100,500][900,600]\",\"enabled\":true,\"visibleToUser\":true,\"child\":[]}]}";
	private static final String LOGIN = "xpath=//*[@text='Login']", FIELD = "xpath=//*[@resource-id='com.app:id/user']";

	private static final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
	private static final List<Closeable> open = new CopyOnWriteArrayList<>();
	private static Controller agent;

	@BeforeClass
	public static void startBehindTheLicenceCheck() throws Exception {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
		// the licence manager the program starts; its check refuses with no licence here
		com.torlelin.licenseutil.LicenseManager.getInstance();

		ServerSocket automator = serve(s -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			Writer out = new OutputStreamWriter(s.getOutputStream());
			for (String line; (line = in.readLine()) != null; ) {
				JSONObject json = new JSONObject(line);
				List<String> params = new ArrayList<>();
				json.getJSONArray("params").forEach(p -> params.add(p.toString()));
				String command = json.getString("command");
				sent.add(command + " " + String.join(",", params));
				if (json.getString("response").equals("true")) {
					String result = command.equals("newDump") ? DUMP : command.equals("displaymetrics") ? "{\"width\":1080,\"height\":1920}" : "true";
					out.write(new JSONObject().put("status", true).put("result", result) + "\n");
					out.flush();
				}
			}
		});
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] header = ("{\"index\":1,\"orientation\":0,\"rate\":1,\"width\":1080,\"height\":1920,\"resetInstraction\":{\"size\":" + png.size() + "}}").getBytes();
		// once screenshots are asked for, the screen socket streams a frame every 100 ms
		ServerSocket screen = serve(s -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (!"{\"type\":\"take_screenShot\",\"value\":\"true\"}".equals(in.readLine()));
			while (true) {
				out.writeInt(header.length);
				out.write(header);
				png.writeTo(out);
				out.flush();
				Thread.sleep(100);
			}
		});
		// adb shell: records each command; ps lists the automator once it was launched
		AtomicBoolean launched = new AtomicBoolean();
		ShellRunner shell = fake(ShellRunner.class, (name, args) -> {
			if (name.equals("startShellRunner")) {
				launched.set(true);
				return null;
			}
			List<String> words = new ArrayList<>();
			for (Object a : args)
				if (a instanceof IADBCommand) words.addAll(Arrays.asList(((IADBCommand) a).generateCommand()));
				else if (a instanceof String[]) words.addAll(Arrays.asList((String[]) a));
			sent.add(String.join(" ", words));
			if (Arrays.asList(args).contains(ADBCommand.Shell.Dumpsys.SURFACE_FLINGER)) return "Display 0 orientation=0, flags";
			return Arrays.asList(args).contains(ADBCommand.Shell.PS) && launched.get() ? "shell 4242 uiautomator" : "";
		});
		AndroidDevice android = fake(AndroidDevice.class, (name, args) -> name.equals("getSerialNumber") ? "agent-test"
				: name.equals("getSystemProperty") ? "1" : name.equals("isOnline") ? true : null);
		PortForwarder forwarder = new PortForwarder() {
			public InetSocketAddress openForward(int localPort, int remote, String name) {
				return (InetSocketAddress) (name.contains("screen") ? screen : automator).getLocalSocketAddress();
			}
			public Socket connect(InetSocketAddress address, int timeout) {
				try { return new Socket(address.getAddress(), address.getPort()); } catch (IOException e) { throw new UncheckedIOException(e); }
			}
			public void close() {}
			public void attachDevice(AndroidDevice device) {}
			public void removeForward(String sock) {}
			public PortMapping getForward(String sock) { return null; }
			public void putForward(String sock, PortMapping m) {}
		};

		DeviceInfoImpl info = new DeviceInfoImpl("agent-test", "agent-test", "android");
		info.setScreenInches(9.0);
		info.setOsVersion("9");
		AndroidAppDevice device = new AndroidAppDevice(info);
		// the injector as the device's reboot builds it (which would first install the automator app on the device)
		DeviceInjector injector = new DeviceInjector(info, true, false);
		injector.initAutomator(new StreamSettings(60, 2, 1, 5, 0), new HashMap<>(), device.getScreenSettings(),
				fake(StepReporter.class, (n, a) -> null), forwarder, false, android, shell, false);
		injector.initScreenStreamer(false, 0, 0, null, android);
		injector.attachScreenCapture(new ScreenCaptureThread(android, device, false), false, Rotation._0, Rotation._270, 5.0);
		set(device, "deviceController", injector);
		set(device, "shellRunner", shell);
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);

		// the session as the XML-RPC factory makes it, with the device selected as setDevice selects it
		agent = new Controller("clientID:agent-test");
		agent.setDeviceName(device.getFullName());
		agent.setDeviceInfo(info);
		agent.setDefaultTimeout(0);
	}

	@AfterClass
	public static void close() throws IOException {
		for (Closeable c : open) c.close();
	}

	@Test
	public void commandsActOnTheDevicesElementsAndApplications() throws Exception {
		assertEquals(true, run(() -> agent.setProperty("fast.launch", "false")).get("status"));
		run(() -> agent.click("NATIVE", LOGIN, 0, 1));
		expect("performClick 300,350,", "");
		run(() -> agent.elementSendText("NATIVE", FIELD, 0, "Hi"));
		expect("operate SEND_TEXT,android.widget.EditText,100,500,800,100,", ",4869");
		assertEquals("guest", run(() -> agent.elementGetText("NATIVE", FIELD, 0)).get("text"));
		// "Down" moves the finger up from 200 pixels above the bottom edge, half the screen
		run(() -> agent.swipe("Down", 200, 500));
		expect("swipe2 [{\"x\":540,\"y\":1720},", "{\"x\":540,\"y\":760}]");
		run(() -> agent.drag("NATIVE", LOGIN, 0, 100, 50, 500));
		expect("swipe2 [{\"x\":300,\"y\":350},", "{\"x\":400,\"y\":400}]");
		run(() -> agent.launch("com.app/.Main", false, false));
		expect("shell am start ", " -n com.app/.Main");
		run(() -> agent.uninstall("com.app"));
		expect("shell pm uninstall ", " com.app");

		Map<String, Object> missing = run(() -> agent.click("NATIVE", "xpath=//*[@text='Nope']", 0, 1));
		assertEquals(false, missing.get("status"));
		assertTrue(String.valueOf(missing.get("errorMessage")).endsWith("not found"));
		assertTrue(sent.stream().noneMatch(c -> c.startsWith("performClick")));
	}

	@Test
	public void whatTheDeviceCannotDoFailsWithItsMessage() throws Exception {
		String[][] cases = {
			{ "Unknown device action Fly", error(() -> agent.deviceAction("Fly")) },
			// a gesture step needs a started gesture; Android devices have no multi-touch
			{ "Gesture must be started before adding events", error(() -> agent.multiTouchDown("NATIVE", LOGIN, 0, 0)) },
			{ "OK", error(() -> agent.startMultiGesture("two fingers")) },
			{ "OK", error(() -> agent.multiTouchDown("NATIVE", LOGIN, 0, 0)) },
			{ "This option is not supported on this device", error(() -> agent.performMultiGesture()) },
			{ "Class android.widget.Button is not supported for ElementSetProperty", error(() -> agent.elementSetProperty("NATIVE", LOGIN, 0, "text", "x")) },
			{ "This device is not a cloud device.", error(() -> agent.setNetworkConditions("3G", 0)) } };
		for (String[] c : cases)
			assertTrue(c[1] + " should end with " + c[0], c[1].endsWith(c[0]));
	}

	private static Map<String, Object> run(Supplier<Map<String, Object>> command) {
		sent.clear();
		agent.initCommandParams();
		return command.get();
	}

	/** The error message of a command; "OK" when it succeeded. */
	private static String error(Supplier<Map<String, Object>> command) {
		Map<String, Object> reply = run(command);
		return Boolean.TRUE.equals(reply.get("status")) ? "OK" : String.valueOf(reply.get("errorMessage"));
	}

	/** A command was sent to the device that starts and ends so. */
	private static void expect(String start, String end) throws InterruptedException {
		List<String> got = new ArrayList<>();
		for (String c; (c = sent.poll(2, TimeUnit.SECONDS)) != null; ) {
			got.add(c);
			if (c.startsWith(start) && c.endsWith(end)) return;
		}
		throw new AssertionError("no " + start + "..." + end + " among " + got);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(o, value);
				return;
			} catch (NoSuchFieldException e) {
			}
	}

	private interface Connection { void run(Socket s) throws Exception; }

	private static ServerSocket serve(Connection connection) throws IOException {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		open.add(server);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					open.add(s);
					Thread r = new Thread(() -> { try { connection.run(s); } catch (Exception ended) { } });
					r.setDaemon(true);
					r.start();
				}
			} catch (IOException ended) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
			Object r = m.getDeclaringClass() == Object.class ? null : answer.apply(m.getName(), args == null ? new Object[0] : args);
			if (r != null || !m.getReturnType().isPrimitive()) return r;
			Class<?> t = m.getReturnType();
			return t == boolean.class ? false : t == long.class ? 0L : t == double.class ? 0.0 : t == void.class ? null : (Object) 0;
		});
	}
}
