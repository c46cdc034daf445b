package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** The agent picks a device by a query over the device list, as a user without a local Android bridge runs it. */
public class DeviceQueryLockTest {
	private static final String CLIENT = "clientID:agent-test:1";

	@BeforeClass
	public static void registerDevices() {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
		register("Phone", "sn-phone", "10.3", false);
		register("Tablet", "sn-tablet", "11.0", false);
		register("Emu", "sn-emu", "10.3", true);
		register("Spare", "sn-spare", "9.0", false);
	}

	private static void register(String name, String serial, String version, boolean emulator) {
		DeviceInfoImpl info = new DeviceInfoImpl(name, serial, DeviceType.ANDROID);
		info.setHost("usb");
		info.setOsVersion(version);
		info.setEmulator(emulator);
		Device device = AdbBridgeManager.createDevice(info);
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
	}

	private static String lock(String query) {
		DeviceOperationResult result = DeviceLocker.getInstance().lockDevice(query, null, CLIENT);
		return result.isSuccess() ? result.getSerialNumber() : result.getErrorMessage();
	}

	@Test
	public void aQueryLocksTheRegisteredDeviceItNames() {
		DeviceOperationResult result = DeviceLocker.getInstance().lockDevice("@os='ANDROID' and @name='Tablet'", null, CLIENT);
		assertTrue(result.isSuccess());
		assertEquals("sn-tablet", result.getSerialNumber());
		assertEquals("adb:Tablet", result.getDeviceName());
		// the os literal is matched in any case, the name is not
		assertTrue(lock("@name='tablet'").startsWith(DeviceLocker.NO_DEVICE_MESSAGE));
	}

	@Test
	public void versionsCompareByNumberAndEmulatorsOnlyWhenAskedFor() {
		assertEquals("sn-phone", lock("@version='10'"));
		assertTrue(lock("@version='1'").startsWith(DeviceLocker.NO_DEVICE_MESSAGE));
		assertEquals("sn-emu", lock("@version='10' and @emulator='true'"));
		assertEquals("sn-tablet", lock("@version>='10.4'"));
		// the comparison on the version leaves the rest of the query in force
		assertTrue(lock("@version>='10.4' and @name='Phone'").startsWith(DeviceLocker.NO_DEVICE_MESSAGE));
	}

	@Test
	public void releaseDetachesTheDevice() {
		assertEquals("sn-spare", DeviceLocker.getInstance().releaseDevice("adb:Spare", true, false));
		assertNull(DeviceManager.getInstance().getDeviceBySerialNumber("sn-spare"));
		assertTrue(lock("@name='Spare'").startsWith(DeviceLocker.NO_DEVICE_MESSAGE));
		assertNull(DeviceLocker.getInstance().releaseDevice("adb:Gone", true, false));
	}
}
