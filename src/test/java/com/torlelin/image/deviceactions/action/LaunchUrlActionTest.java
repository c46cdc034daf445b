package com.torlelin.image.deviceactions.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DummyDevice;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LaunchUrlActionTest {

	/** A launch action kept as bytes (its device is not kept) opens the URL on the device of its serial. */
	@Test
	public void aLaunchUrlActionReadBackOpensTheUrlOnItsDevice() throws Exception {
		// a failed launch is reported in the log, not in a dialog that waits for OK
		System.setProperty("java.awt.headless", "true");
		ImageStudioConfiguration.initWithProgramName("agent-test");
		final List<String> opened = new ArrayList<String>();
		DummyDevice device = new DummyDevice("url-phone") {
			{
				deviceInfo = new DeviceInfoImpl("url-phone", "url-phone", DeviceType.ANDROID);
			}

			@Override
			public boolean openUrl(String url, boolean relaunch, boolean instrumented) {
				opened.add(url);
				return true;
			}
		};
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new LaunchUrlAction(device, "example.com/shop"));
		}
		LaunchUrlAction action;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			action = (LaunchUrlAction) in.readObject();
		}
		action.execute();

		assertTrue(action.isSuccess());
		assertEquals(List.of("chrome:example.com/shop"), opened);
	}
}
