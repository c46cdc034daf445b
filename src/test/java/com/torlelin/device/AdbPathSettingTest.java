package com.torlelin.device;

import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.android.AndroidDevice2;
import com.torlelin.device.android.UiAutomatorDevice;
import com.torlelin.device.android.UiAutomatorRunner;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** With only the adb.path setting naming the adb program (a script here that records its calls), the Android controller's commands reach it. */
public class AdbPathSettingTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String tmpDir;

	@BeforeClass
	public static void startAsTheProgramDoes() {
		// the settings file lives in the program's data folder, here a temporary one
		tmpDir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@AfterClass
	public static void restoreTmpDir() {
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	@Test
	public void keyPressAutomatorLaunchAndInstallRunTheAdbThatTheSettingNames() throws Exception {
		File calls = new File(tmp.getRoot(), "calls.txt");
		File adb = tmp.newFile("adb");
		Files.write(adb.toPath(), ("#!/bin/sh\necho \"$@\" >> '" + calls + "'\n").getBytes());
		assertTrue(adb.setExecutable(true));
		File apk = tmp.newFile("app.apk");
		ImageStudioConfiguration.getInstance2().setProperty("adb.path", adb.getPath());
		// input goes through adb's input command, not monkey
		ImageStudioConfiguration.getInstance2().setProperty("default.android.screenshooter", "adb");

		// the device as discovery lists it
		IDevice found = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] {IDevice.class},
				(p, m, a) -> m.getName().equals("getSerialNumber") ? "EMU1" : m.getName().equals("getProperties") ? Collections.emptyMap()
						: m.getReturnType() == boolean.class ? false : null);
		AndroidDeviceController controller = AdbBridgeManager.createAndroidDevice(new AndroidDevice2(found));
		controller.appendWith(DeviceKey.Back);
		// the automator's launcher, as its driver starts it
		new UiAutomatorRunner(controller.getShellRunner(), new ArrayList<>(Arrays.asList("shell", "am", "instrument", "-w",
				UiAutomatorDevice.UI_AUTOMATOR_PACKAGE + "/" + UiAutomatorDevice.RUNNER_CLASS))).run();
		controller.getPackageActivityVersion(apk.getPath(), false, true, 0, "1.0", null);

		String recorded = new String(Files.readAllBytes(calls.toPath()));
		assertTrue(recorded, recorded.contains("-s EMU1 shell input keyevent KEYCODE_BACK KEYCODE_BACK\n"));
		assertTrue(recorded, recorded.contains("-s EMU1 shell am instrument -w com.torlelin.uiautomator.test/android.support.test.runner.AndroidJUnitRunner\n"));
		assertTrue(recorded, recorded.contains("-s EMU1 install -d -r " + apk.getAbsolutePath() + "\n"));
	}
}
