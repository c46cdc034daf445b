package com.torlelin.device.adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import com.android.ddmlib.IDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.android.AndroidDevice2;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class AdbDeviceDiscoveryTest {
	private final DeviceListener adb = new DeviceListener("localhost:5037");
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void bridgeManagerWithoutAdb() throws Exception {
		Constructor<AdbBridgeManager> c = AdbBridgeManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		AdbBridgeManager.instance = c.newInstance();
	}

	private static IDevice adbDevice(String serial, boolean online) {
		Map<String, String> props = Collections.singletonMap("ro.build.version.release", "9");
		return (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] { IDevice.class },
				(proxy, m, args) -> "getSerialNumber".equals(m.getName()) || "toString".equals(m.getName()) ? serial
						: "isOnline".equals(m.getName()) ? online : "getProperty".equals(m.getName()) ? props.get(args[0])
						: "getProperties".equals(m.getName()) ? props : m.getReturnType() == boolean.class ? false : null);
	}

	private static Device listReservedOffline(String serial) {
		Device listed = AdbBridgeManager.createAndroidDevice(new AndroidDevice2(adbDevice(serial, false)));
		listed.getDeviceInfo().setReserved(true);
		listed.setState(DeviceStatus.Offline);
		DeviceManager.getInstance().addDevice(listed);
		return listed;
	}

	/** A reserved device found offline turns Ready when adb reports it online, and Offline when it leaves. */
	@Test(timeout = 30000)
	public void adbEventsReachTheListedDevice() throws Exception {
		Device listed = listReservedOffline("agent-test-1");
		adb.deviceChanged(adbDevice("agent-test-1", true), IDevice.CHANGE_STATE);
		AdbBridgeManager.scheduler.submit(() -> assertEquals(DeviceStatus.Ready, listed.getState())).get();
		assertEquals("9", listed.getDeviceInfo().getOsVersion());
		adb.deviceDisconnected(adbDevice("agent-test-1", false));
		AdbBridgeManager.scheduler.submit(() -> assertEquals(DeviceStatus.Offline, listed.getState())).get();
	}

	/** A change that adb reports while the device is still offline is not passed on. */
	@Test(timeout = 30000)
	public void changeWhileOfflineIsNotPassedOn() throws Exception {
		Device listed = listReservedOffline("agent-test-2");
		adb.deviceChanged(adbDevice("agent-test-2", false), IDevice.CHANGE_STATE);
		AdbBridgeManager.scheduler.submit(() -> assertEquals(DeviceStatus.Offline, listed.getState())).get();
	}

	/** The devices that adb lists are read through the adb that the setting names, also in a folder whose name holds a space. */
	@Test(timeout = 30000)
	public void adbInAFolderWithASpaceListsItsDevices() throws Exception {
		String tmpDir = System.getProperty("java.io.tmpdir");
		try {
			System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
			ImageStudioConfiguration.initWithProgramName("agent-test");
			File adb = new File(tmp.newFolder("platform tools"), "adb");
			Files.write(adb.toPath(), "#!/bin/sh\nprintf 'List of devices attached\\nEMU1\\tdevice\\n'\n".getBytes());
			assertTrue(adb.setExecutable(true));
			ImageStudioConfiguration.getInstance2().setProperty("adb.path", adb.getPath());
			assertEquals(Collections.singletonMap("EMU1", "device"), AdbBridgeManager.instance.listAdbDevices());
		} finally {
			ImageStudioConfiguration.getInstance2().setProperty("adb.path", null);
			System.setProperty("java.io.tmpdir", tmpDir);
		}
	}
}
