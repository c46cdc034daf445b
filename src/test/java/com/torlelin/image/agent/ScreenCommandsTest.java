package com.torlelin.image.agent;

import static org.junit.Assert.assertArrayEquals;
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
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.PortMapping;
import com.torlelin.device.android.ShellRunner;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.android.adb.screen.injector.DeviceInjector;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenCaptureThread;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.session.ScreenshotCommand;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.*;

/**
 * The agent's screen and dump commands, each after initCommandParams as the XML-RPC factory runs
 * them, on an Android device whose device end (automator commands, screen socket, adb shell) is
 * played by loopback fakes.
 */
public class ScreenCommandsTest {
	// a Login button, a text field and a list of three items
	private static final String DUMP = "{\"index\":0,\"class\":\"android.widget.FrameLayout\",\"bounds\":\"[0,0][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
			+ "{\"index\":0,\"class\":\"android.widget.Button\",\"text\":\"Login\",\"bounds\":\"[100,300][500,400]\",\"clickable\":true,\"enabled\":true,\"visibleToUser\":true,\"child\":[]},"
			+ "{\"index\":1,\"class\":\"android.widget.EditText\",\"resource-id\":\"com.app:id/user\",\"text\":\"guest\",\"bounds\":\"[100,500][900,600]\",\"enabled\":true,\"visibleToUser\":true,\"child\":[]},"
			+ "{\"index\":2,\"class\":\"android.widget.ListView\",\"bounds\":\"[0,700][1080,1000]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
			+ item(0) + "," + item(1) + "," + item(2) + "]}]}";

	private static final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
	private static final List<Closeable> open = new CopyOnWriteArrayList<>();
	private static Controller agent;

	private static String item(int i) {
		return "{\"index\":" + i + ",\"class\":\"android.widget.TextView\",\"text\":\"Item " + i + "\",\"bounds\":\"[0," + (700 + 100 * i)
				+ "][1080," + (800 + 100 * i) + "]\",\"enabled\":true,\"visibleToUser\":true,\"child\":[]}";
	}

	@BeforeClass
	public static void startBehindTheLicenceCheck() throws Exception {
		// no local adb bridge: the device is reached through the fakes below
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
					out.write(new JSONObject().put("status", true).put("result", command.equals("newDump") ? DUMP : "true") + "\n");
					out.flush();
				}
			}
		});
		// the screen socket streams a red frame while screenshots are on, the next once the last is accepted
		BufferedImage red = new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, 1080, 1920);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		byte[] header = ("{\"index\":1,\"orientation\":0,\"rate\":1,\"width\":1080,\"height\":1920,\"resetInstraction\":{\"size\":" + png.size() + "}}").getBytes();
		ServerSocket screen = serve(s -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			boolean on = false;
			for (String line; (line = in.readLine()) != null; ) {
				on = line.contains("take_screenShot") ? line.contains("true") : on;
				if (on && (line.contains("take_screenShot") || line.contains("screen_accept"))) {
					Thread.sleep(50);
					out.writeInt(header.length);
					out.write(header);
					png.writeTo(out);
					out.flush();
				}
			}
		});
		// adb shell: ps lists the automator once it was launched
		AtomicBoolean launched = new AtomicBoolean();
		ShellRunner shell = fake(ShellRunner.class, (name, args) -> {
			if (name.equals("startShellRunner")) {
				launched.set(true);
				return null;
			}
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
		AndroidAppDevice device = new AndroidAppDevice(info);
		// the injector as the device's reboot builds it (which would first install the automator app on the device)
		DeviceInjector injector = new DeviceInjector(info, true, false);
		injector.initAutomator(new StreamSettings(60, 2, 1, 5, 0), new HashMap<>(), device.getScreenSettings(),
				fake(StepReporter.class, (n, a) -> null), forwarder, false, android, shell, false);
		injector.initScreenStreamer(false, 0, 0, null, android);
		injector.attachScreenCapture(new ScreenCaptureThread(android, device, false), false, Rotation._0, Rotation._270, 5.0);
		set(device, "deviceController", injector);
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);

		// the session as the XML-RPC factory makes it, with the device selected as setDevice selects it
		agent = new Controller("clientID:agent-test");
		agent.setDeviceName(device.getFullName());
		agent.setDeviceInfo(info);
	}

	@AfterClass
	public static void close() throws IOException {
		for (Closeable c : open) c.close();
	}

	@Test
	public void clickCaptureAndDumpGiveTheirResults() throws Exception {
		sent.clear();
		agent.initCommandParams();
		assertEquals(true, agent.clickCoordinate(300, 350, 1).get("status"));
		List<String> got = new ArrayList<>();
		for (String c; !got.contains("tapped") && (c = sent.poll(2, TimeUnit.SECONDS)) != null; )
			got.add(c.startsWith("performClick 300,350,1,") ? "tapped" : c);
		assertTrue("no tap at 300,350 among " + got, got.contains("tapped"));

		// capture writes the device's screen and names the file; the Appium-style screenshot sends that image
		agent.initCommandParams();
		File image = new File(String.valueOf(agent.capture("Login screen").get("outFile")));
		BufferedImage shot = ImageIO.read(image);
		assertEquals(java.awt.Color.RED.getRGB(), shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 2));
		ScreenshotCommand screenshot = new ScreenshotCommand();
		screenshot.setController(agent);
		agent.initCommandParams();
		CommandResult result = screenshot.execute();
		assertArrayEquals(result.getMessage(), java.nio.file.Files.readAllBytes(image.toPath()), Base64.getDecoder().decode(String.valueOf(result.value)));

		agent.initCommandParams();
		String xml = String.valueOf(agent.getVisualDump("native").get("text"));
		for (String text : new String[] { "Login", "guest", "Item 0", "Item 1", "Item 2" })
			assertTrue(xml, xml.contains(" text=\"" + text + "\""));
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
