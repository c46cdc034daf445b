package com.torlelin.node.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.android.ddmlib.IDevice;
import com.torlelin.Headless;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.android.AndroidDevice2;
import com.torlelin.device.android.UiAutomatorDevice;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.node.server.operations.data.DumpProperties;
import com.torlelin.node.server.operations.data.InitDeviceProperties;
import com.torlelin.node.server.operations.data.KeyEventProperties;
import com.torlelin.node.server.operations.data.OrientationCommandProperties;
import com.torlelin.node.server.operations.data.RebootDeviceProperties;
import com.torlelin.node.server.operations.data.Response;
import com.torlelin.node.server.operations.data.ScreenCaptureProperties;

/** The exec node server as the start opens it, driven by its client on a device of a fake adb host. */
public class ExecNodeServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String userDir;
	private static String tmpDir;
	private static File adbLog;
	private static int port;
	private static IDevice phone;
	private static final int FRAME_WIDTH = 30, FRAME_HEIGHT = 60;
	private static final String DUMP = "{\"index\":0,\"class\":\"android.widget.FrameLayout\",\"bounds\":\"[0,0][30,60]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
			+ "{\"index\":0,\"class\":\"android.widget.Button\",\"text\":\"Login\",\"bounds\":\"[1,3][5,4]\",\"enabled\":true,\"visibleToUser\":true,\"child\":[]}]}";

	@BeforeClass
	public static void startWithOneAdbDevice() throws Exception {
		// the program runs adb from its folder's bin/adb: here a script that records its arguments
		// and reports the display turned to landscape
		userDir = System.getProperty("user.dir");
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("user.dir", tmp.getRoot().getPath());
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		// the device's screen comes from the automator app (minicap would need adb's own server)
		ImageStudioConfiguration.getInstance2().setProperty("default.android.screenshooter", "uiautomator");
		File adb = new File(tmp.getRoot(), "bin/adb/adb.exe");
		adb.getParentFile().mkdirs();
		new File(adb.getParentFile(), "uiautomator.test.apk").createNewFile();
		adbLog = new File(tmp.getRoot(), "adb.log");
		Files.write(adb.toPath(), ("#!/bin/sh\necho \"$@\" >> '" + adbLog + "'\n"
				+ "case \"$*\" in *SurfaceFlinger*) echo '  orientation=1, flags=0';;\n"
				// the automator app, installed from the program's bin/adb, runs once launched until stopped
				+ " *' install '*) echo Success;; *'list instrumentation'*) echo instrumentation:" + UiAutomatorDevice.UI_AUTOMATOR_PACKAGE + "/x;;\n"
				+ " *'am instrument'*) touch '" + tmp.getRoot() + "/run';; *force-stop*) rm -f '" + tmp.getRoot() + "/run';;\n"
				+ " *' ps '*) [ -f '" + tmp.getRoot() + "/run' ] && echo 'shell 4242 " + UiAutomatorDevice.UI_AUTOMATOR_PACKAGE + "';; esac\n").getBytes(StandardCharsets.UTF_8));
		adb.setExecutable(true);

		Map<String, String> props = new HashMap<>();
		props.put("ro.build.version.release", "9");
		props.put("sys.boot_completed", "1");
		phone = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] { IDevice.class },
				(proxy, m, args) -> "getSerialNumber".equals(m.getName()) || "toString".equals(m.getName()) ? "EMU1"
						: "isOnline".equals(m.getName()) ? true : "getProperty".equals(m.getName()) ? props.get(args[0])
						: "getSystemProperty".equals(m.getName()) ? CompletableFuture.completedFuture(props.get(args[0]))
						: "createForward".equals(m.getName()) && args.length == 2 ? automator((Integer) args[0])
						: "getProperties".equals(m.getName()) ? props : m.getReturnType() == boolean.class ? false : null);
		DeviceManager.getInstance().addDevice(AdbBridgeManager.createAndroidDevice(new AndroidDevice2(phone)));

		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// the start's step behind the licence check that opens the remote servers, on the setting
		Headless.applyAppArgs(new String[] { "-app", "exec.node.port=" + port });
		Method initRemoteServer = Headless.class.getDeclaredMethod("initRemoteServer");
		initRemoteServer.setAccessible(true);
		initRemoteServer.invoke(null);
	}

	@AfterClass
	public static void stop() {
		ExecNodeServer.stop();
		System.setProperty("user.dir", userDir);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	/**
	 * The automator's end of a port that adb forwards: it answers commands (the dump of all windows with
	 * DUMP) and, once screenshots are on, sends a frame whenever one is asked for or accepted.
	 */
	private static Object automator(int port) throws Exception {
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		BufferedImage upright = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(upright, "png", png);
		byte[] header = ("{\"index\":1,\"rate\":1,\"width\":" + FRAME_WIDTH + ",\"height\":" + FRAME_HEIGHT
				+ ",\"resetInstraction\":{\"size\":" + png.size() + "}}").getBytes(StandardCharsets.UTF_8);
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					Thread t = new Thread(() -> {
						try (Socket c = s) {
							BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
							DataOutputStream out = new DataOutputStream(c.getOutputStream());
							boolean on = false;
							for (String line; (line = in.readLine()) != null; ) {
								on = line.contains("take_screenShot") ? line.contains("true") : on;
								if (on && (line.contains("take_screenShot") || line.contains("screen_accept"))) {
									out.writeInt(header.length);
									out.write(header);
									png.writeTo(out);
								} else if (line.contains("\"response\":\"true\"")) {
									out.write((new JSONObject().put("status", true).put("result", line.contains("richDump") ? "[" + DUMP + "]" : "true") + "\n")
											.getBytes(StandardCharsets.UTF_8));
								}
								out.flush();
							}
						} catch (Exception ended) {
						}
					});
					t.setDaemon(true);
					t.start();
				}
			} catch (Exception closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
		return null;
	}

	private static String adbCalls() throws Exception {
		return adbLog.exists() ? new String(Files.readAllBytes(adbLog.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test(timeout = 60000)
	public void clientCommandsActOnTheDeviceItsInitNames() throws Exception {
		try (ExecNodeClient client = new ExecNodeClient(port)) {
			Response unknown = client.sendAndReceive(new InitDeviceProperties().setSerialNumber("NOPE"), 10000);
			assertFalse(unknown.isStatus());
			assertEquals("No device with serial number NOPE", unknown.getMessage());

			InitDeviceProperties init = new InitDeviceProperties().setSerialNumber("EMU1");
			Response picked = client.sendAndReceive(init, 10000);
			assertEquals(init.getId(), picked.getId());
			assertEquals("adb:EMU1", picked.getMessage());

			// the automator's upright frame, turned as the display lies on its side
			Response capture = client.sendAndReceive(new ScreenCaptureProperties().setQuality(80), 30000);
			assertEquals(capture.getMessage(), FRAME_HEIGHT + "x" + FRAME_WIDTH, capture.getMessage());
			String dump = client.sendAndReceive(new DumpProperties(), 30000).getMessage();
			assertTrue(dump, dump.contains("text=\"Login\""));
			assertEquals("Landscape", client.sendAndReceive(new OrientationCommandProperties().setQuery(true), 10000).getMessage());

			KeyEventProperties power = new KeyEventProperties();
			power.setKeyName("Power");
			assertEquals("true", client.sendAndReceive(power, 10000).getMessage());
			assertTrue(adbCalls().contains("-s EMU1 shell input keyevent 26"));
			KeyEventProperties none = new KeyEventProperties();
			none.setKeyName("NoSuchButton");
			assertEquals("false", client.sendAndReceive(none, 10000).getMessage());

			// adb reboots the device; once wait-for-device returns, adb announces it again and
			// the automator is started again
			Thread back = new Thread(() -> {
				try {
					while (!adbCalls().contains("-s EMU1 wait-for-device\n")) Thread.sleep(100);
				} catch (Exception e) {
				}
				DeviceManager.getInstance().onStateChanged(new AndroidDevice2(phone), null);
			});
			back.start();
			Response reboot = client.sendAndReceive(new RebootDeviceProperties().setTimeout(20000), 30000);
			assertEquals(reboot.getMessage(), "true", reboot.getMessage());
			assertTrue(adbCalls().contains("-s EMU1 reboot\n"));
			// a device that does not come back within the timeout
			assertEquals("false", client.sendAndReceive(new RebootDeviceProperties().setTimeout(1000), 30000).getMessage());
		}
	}
}
