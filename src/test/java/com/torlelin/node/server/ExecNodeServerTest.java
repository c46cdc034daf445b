package com.torlelin.node.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.android.ddmlib.IDevice;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.android.AndroidDevice2;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.node.server.operations.data.InitDeviceProperties;
import com.torlelin.node.server.operations.data.KeyEventProperties;
import com.torlelin.node.server.operations.data.OrientationCommandProperties;
import com.torlelin.node.server.operations.data.RebootDeviceProperties;
import com.torlelin.node.server.operations.data.Response;

/** The exec node server as the start opens it, driven by its client on a device of a fake adb host. */
public class ExecNodeServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String userDir;
	private static String tmpDir;
	private static File adbLog;
	private static int port;

	@BeforeClass
	public static void startWithOneAdbDevice() throws Exception {
		// the program runs adb from its folder's bin/adb: here a script that records its arguments
		// and reports the display turned to landscape
		userDir = System.getProperty("user.dir");
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("user.dir", tmp.getRoot().getPath());
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		File adb = new File(tmp.getRoot(), "bin/adb/adb.exe");
		adb.getParentFile().mkdirs();
		adbLog = new File(tmp.getRoot(), "adb.log");
		Files.write(adb.toPath(), ("#!/bin/sh\necho \"$@\" >> '" + adbLog + "'\n"
				+ "case \"$*\" in *SurfaceFlinger*) echo '  orientation=1, flags=0';; esac\n").getBytes(StandardCharsets.UTF_8));
		adb.setExecutable(true);

		Map<String, String> props = new HashMap<>();
		props.put("ro.build.version.release", "4.1");
		IDevice phone = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] { IDevice.class },
				(proxy, m, args) -> "getSerialNumber".equals(m.getName()) || "toString".equals(m.getName()) ? "EMU1"
						: "isOnline".equals(m.getName()) ? true : "getProperty".equals(m.getName()) ? props.get(args[0])
						: "getProperties".equals(m.getName()) ? props : m.getReturnType() == boolean.class ? false : null);
		DeviceManager.getInstance().addDevice(AdbBridgeManager.createAndroidDevice(new AndroidDevice2(phone)));

		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ExecNodeServer.start(port);
	}

	@AfterClass
	public static void stop() {
		ExecNodeServer.stop();
		System.setProperty("user.dir", userDir);
		System.setProperty("java.io.tmpdir", tmpDir);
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

			assertEquals("Landscape", client.sendAndReceive(new OrientationCommandProperties().setQuery(true), 10000).getMessage());

			KeyEventProperties power = new KeyEventProperties();
			power.setKeyName("Power");
			assertEquals("true", client.sendAndReceive(power, 10000).getMessage());
			assertTrue(adbCalls().contains("-s EMU1 shell input keyevent 26"));
			KeyEventProperties none = new KeyEventProperties();
			none.setKeyName("NoSuchButton");
			assertEquals("false", client.sendAndReceive(none, 10000).getMessage());

			// adb reboots the device, which does not come back within the timeout
			Response reboot = client.sendAndReceive(new RebootDeviceProperties().setTimeout(1000), 30000);
			assertTrue(reboot.isStatus());
			assertEquals("false", reboot.getMessage());
			assertTrue(adbCalls().contains("-s EMU1 reboot\n"));
			assertTrue(adbCalls().contains("-s EMU1 wait-for-device\n"));
		}
	}
}
