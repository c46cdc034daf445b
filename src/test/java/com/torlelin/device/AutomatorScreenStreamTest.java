package com.torlelin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.PortMapping;
import com.torlelin.device.android.ShellRunner;
import com.torlelin.device.android.UiAutomatorDevice;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.device.mirror.DeviceEventBus;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.image.Rotation;
import com.torlelin.image.agent.android.adb.screen.injector.DeviceInjector;
import com.torlelin.image.agent.android.adb.screen.injector.ScreenCaptureThread;
import com.torlelin.imagestudio.logcat.DeviceLogWriter;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The automator app, installed from bin/adb, streams frames on its screen socket (a loopback server here) that become the device's captured screens, and gives the device time that the device log starts from. */
public class AutomatorScreenStreamTest {
	private static final int RED = 0xff0000, BLUE = 0x0000ff;
	private final List<Closeable> open = new CopyOnWriteArrayList<>();
	private final BlockingQueue<String> feedback = new LinkedBlockingQueue<>();
	private final BlockingQueue<DeviceScreen> screens = new LinkedBlockingQueue<>();
	private String surfaceOrientation, deviceTime = "true";
	private boolean dropAfterFirstFrame;
	private volatile boolean dropping;
	private final CountDownLatch dropNoticed = new CountDownLatch(1);
	private final AtomicInteger screenConnections = new AtomicInteger();
	private DeviceInjector injector;
	private AndroidAppDevice controller;

	@ClassRule
	public static TemporaryFolder workDir = new TemporaryFolder();

	@BeforeClass
	public static void startWithoutALocalAdb() throws IOException {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
		// the program's folder, with the automator app that the user puts in bin/adb
		System.setProperty("user.dir", workDir.getRoot().getPath());
		workDir.newFolder("bin", "adb");
		workDir.newFile("bin/adb/uiautomator.test.apk");
	}

	@After
	public void close() throws IOException {
		DeviceEventBus.INSTANCE.removeListener(controller, this);
		if (injector != null) injector.close();
		for (Closeable c : open) c.close();
	}

	@Test
	public void framesAskedForOnTheScreenSocketBecomeTheDevicesScreens() throws Exception {
		// the device is upright; the automator sends each frame whole, at rate 1, once screenshots are turned on
		connect("0", "{\"index\":1,\"orientation\":0,\"rate\":1,");
		BufferedImage image = nextScreen().getImage();
		assertEquals(10, image.getWidth());
		assertEquals(20, image.getHeight());
		assertEquals(RED, image.getRGB(1, 1) & 0xffffff);
		assertEquals(BLUE, image.getRGB(8, 18) & 0xffffff);
		assertEquals("10x20", controller.getDeviceInfo().getScreenSize());
		assertSame(image, injector.captureFrame(false).getImage());
	}

	@Test
	public void aPortraitFrameOfATurnedDeviceIsScaledByTheRateAndTurnedToLandscape() throws Exception {
		// the stream reports no orientation, so the device's display is asked: it lies on its side (1)
		connect("1", "{\"index\":1,\"rate\":2,");
		BufferedImage image = nextScreen().getImage();
		assertEquals(40, image.getWidth());
		assertEquals(20, image.getHeight());
		// turned by 270 degrees: the top-left corner of the upright frame lies bottom-left
		assertEquals(RED, image.getRGB(3, 16) & 0xffffff);
		assertEquals(BLUE, image.getRGB(36, 3) & 0xffffff);
		assertTrue(controller.getScreenSettings().isLandscape());
	}

	@Test
	public void whenTheScreenStreamDropsTheNextCommandReconnectsItAndFramesGoOn() throws Exception {
		dropAfterFirstFrame = true;
		connect("0", "{\"index\":1,\"orientation\":0,\"rate\":1,");
		nextScreen();
		assertTrue("the dropped screen stream was not noticed", dropNoticed.await(10, TimeUnit.SECONDS));
		// the automator is found stopped and started again; the new screen socket is asked for screenshots again
		injector.getAutomator().click(5, 5);
		nextScreen();
		assertEquals(2, screenConnections.get());
	}

	@Test
	public void theDeviceLogTakesTheDevicesLinesFromTheTimeTheAutomatorGives() throws Exception {
		// the device's clock is ten minutes behind this one
		long behind = System.currentTimeMillis() - 600000;
		deviceTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(behind));
		connect("0", "{\"index\":1,\"orientation\":0,\"rate\":1,");
		BlockingQueue<String> logcat = new LinkedBlockingQueue<>();
		// adb's connection to the device: its logcat prints the lines queued
		IDevice adbDevice = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] {IDevice.class}, (p, m, args) -> {
			if (m.getName().equals("executeShellCommand"))
				for (IShellOutputReceiver out = (IShellOutputReceiver) args[1]; !out.isCancelled(); ) {
					String line = logcat.poll(50, TimeUnit.MILLISECONDS);
					if (line != null) out.addOutput(line.getBytes(), 0, line.length());
				}
			return m.getName().equals("getSerialNumber") ? "stream-serial" : m.getReturnType() == boolean.class ? m.getName().equals("isOnline") : null;
		});
		controller.setControlObject(fake(AndroidDevice.class, (name, args) -> name.equals("getSerialNumber") ? "stream-serial" : name.equals("getDevice") ? adbDevice : null));
		File log = new File(workDir.getRoot(), "device.log");
		DeviceLogWriter.start(controller, log.getPath(), false);

		SimpleDateFormat stamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
		logcat.add("[ " + stamp.format(new Date(behind - 60000)) + "  1234: 1240 I/Login ]\nbefore the log started\n\n");
		logcat.add("[ " + stamp.format(new Date(behind + 1000)) + "  1234: 1240 I/Login ]\nsigned in\n\n");
		for (int i = 0; i < 200 && !controller.getLogger().getAsString().contains("signed in"); i++) Thread.sleep(50);
		DeviceLogWriter.stop(controller);
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.contains("I/Login(1234):signed in\n"));
		assertFalse(text, text.contains("before the log started"));
	}

	/** The screen of a rooted device without the automator comes from adb's screenshots; one that fails now and then, each time followed by good ones, does not end it. */
	@Test
	public void adbScreenshotsThatFailNowAndThenKeepTheScreenComing() throws Exception {
		AtomicInteger shots = new AtomicInteger();
		IDevice adbDevice = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] {IDevice.class}, (p, m, args) -> {
			if (!m.getName().equals("getScreenshot")) return m.getReturnType() == boolean.class ? false : null;
			if (shots.incrementAndGet() % 2 == 1) throw new com.android.ddmlib.TimeoutException();
			com.android.ddmlib.RawImage shot = new com.android.ddmlib.RawImage();
			shot.bpp = 32;
			shot.width = 10;
			shot.height = 20;
			shot.data = new byte[800];
			shot.red_length = shot.green_length = shot.blue_length = shot.alpha_length = 8;
			shot.green_offset = 8;
			shot.blue_offset = 16;
			shot.alpha_offset = 24;
			return shot;
		});
		AndroidDevice android = fake(AndroidDevice.class, (name, args) -> name.equals("getSerialNumber") ? "shot-serial" : name.equals("getDevice") ? adbDevice : null);
		controller = new AndroidAppDevice(new DeviceInfoImpl("agent-test", "shot-serial", "android")) {
			@Override
			public boolean isScreenOn() {
				return false;
			}

			@Override
			public boolean isInstrumented() {
				return false;
			}

			@Override
			public boolean isRooted() {
				return true;
			}

			@Override
			public int getDisplayOrientation() {
				return 0;
			}
		};
		DeviceEventBus.INSTANCE.addListener(controller, this, screens::add);
		ScreenCaptureThread capture = new ScreenCaptureThread(android, controller, false);
		capture.start();
		try {
			// more screens than the ten failures that end the capture when they come in a row
			for (int i = 0; i < 15; i++) nextScreen();
		} finally {
			capture.close();
		}
	}

	private DeviceScreen nextScreen() throws InterruptedException {
		DeviceScreen screen = screens.poll(10, TimeUnit.SECONDS);
		assertNotNull("no frame reached the device; feedback sent to the automator: " + feedback, screen);
		return screen;
	}

	/** Starts the automator, then the screen capture, as the controller's reboot does with a non-minicap screenshooter. */
	private void connect(String displayOrientation, String header) throws Exception {
		surfaceOrientation = displayOrientation;
		BufferedImage upright = new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 20; y++) upright.setRGB(x, y, x < 4 && y < 4 ? RED : BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(upright, "png", png);
		byte[] draw = (header + "\"width\":10,\"height\":20,\"resetInstraction\":{\"size\":" + png.size() + "}}").getBytes();

		ServerSocket commands = serve(s -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			Writer out = new OutputStreamWriter(s.getOutputStream());
			for (String line; (line = in.readLine()) != null; )
				if (line.contains("\"response\":\"true\"")) {
					out.write(new JSONObject().put("status", true).put("result", line.contains("getDeviceTime") ? deviceTime : "true") + "\n");
					out.flush();
				}
		});
		ServerSocket screen = serve(s -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			boolean drop = dropAfterFirstFrame && screenConnections.incrementAndGet() == 1;
			for (String line; (line = in.readLine()) != null; ) {
				feedback.add(line);
				if (line.equals("{\"type\":\"take_screenShot\",\"value\":\"true\"}")) {
					out.writeInt(draw.length);
					out.write(draw);
					png.writeTo(out);
					out.flush();
					if (drop) {
						dropping = true;
						s.close();
					}
				}
			}
		});
		AtomicBoolean launched = new AtomicBoolean(), installed = new AtomicBoolean();
		// the device: adb installs the automator app from the file named, the runner is then listed and, once launched, its process
		ShellRunner shell = fake(ShellRunner.class, (name, args) -> {
			if (name.equals("startShellRunner")) {
				launched.set(true);
				return null;
			}
			if (args[1] == ADBCommand.INSTALL) {
				installed.set(new File(((String[]) args[2])[0]).isFile());
				return installed.get() ? "Success" : "adb: failed to stat " + ((String[]) args[2])[0];
			}
			if (args[1] == ADBCommand.Shell.PM.LIST_INSTRUMENTATION) return installed.get() ? "instrumentation:" + UiAutomatorDevice.UI_AUTOMATOR_PACKAGE + "/" + UiAutomatorDevice.RUNNER_CLASS : "";
			if (args[1] == ADBCommand.Shell.Dumpsys.SURFACE_FLINGER) return "Display 0 orientation=" + surfaceOrientation + ", flags";
			String[] params = (String[]) args[2];
			return args[1] == ADBCommand.Shell.PS && launched.get() ? "shell 4242 " + params[params.length - 1] : "";
		});
		AndroidDevice android = fake(AndroidDevice.class, (name, args) -> name.equals("getSerialNumber") ? "stream-serial" : null);
		PortForwarder forwarder = new PortForwarder() {
			public InetSocketAddress openForward(int localPort, int remote, String name) {
				return (InetSocketAddress) (name.contains("screen") ? screen : commands).getLocalSocketAddress();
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
		DeviceInfoImpl info = new DeviceInfoImpl("agent-test", "stream-serial", "android");
		// the controller's default (use.new.uiautomator): the automator app, installed from bin/adb
		injector = new DeviceInjector(info, true, true);
		controller = new AndroidAppDevice(info) {
			@Override
			ShellRunner getShellRunner() {
				return shell;
			}

			@Override
			public DeviceInjector getScreenInjector() {
				return injector;
			}

			@Override
			DeviceInjector getInjectorLazily(boolean connect) {
				return injector;
			}
		};
		DeviceEventBus.INSTANCE.addListener(controller, this, screens::add);
		// the screen settings hear the stream's end; once the fake has dropped the stream, that end is the drop
		ForwardListener screenSettings = controller.getScreenSettings();
		ForwardListener watched = new ForwardListener() {
			public void onProgress(int progress) { screenSettings.onProgress(progress); }
			public void onFinished() {
				screenSettings.onFinished();
				if (dropping) dropNoticed.countDown();
			}
		};
		injector.initAutomator(new StreamSettings(60, 2, 1, 5, 0), new HashMap<>(), watched,
				fake(StepReporter.class, (n, a) -> null), forwarder, false, android, shell, false);
		injector.initScreenStreamer(false, 0, 0, null, android);
		injector.attachScreenCapture(new ScreenCaptureThread(android, controller, false), false, Rotation._0, Rotation._270, 5.0);
	}

	private interface Connection { void run(Socket s) throws Exception; }

	private ServerSocket serve(Connection connection) throws IOException {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		open.add(server);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					open.add(s);
					new Thread(() -> { try { connection.run(s); } catch (Exception ended) { } }).start();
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
			Object r = m.getDeclaringClass() == Object.class ? null : answer.apply(m.getName(), args);
			if (r != null || !m.getReturnType().isPrimitive()) return r;
			Class<?> t = m.getReturnType();
			return t == boolean.class ? false : t == long.class ? 0L : t == double.class ? 0.0 : t == void.class ? null : (Object) 0;
		});
	}
}
