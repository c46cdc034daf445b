package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.Test;

import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DummyDevice;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

/** The agent captures the screen in full quality, and the screen quality set on the device stays as it was. */
public class CaptureQualityTest {
	@Test
	public void captureKeepsTheScreenQualitySetOnTheDevice() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
		DummyDevice device = new DummyDevice("quality-phone") {
			@Override
			public Screen getScreen(boolean forceStartWithoutDictionary) {
				return new DeviceScreen(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), 0, this);
			}
		};
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
		device.setScreenQuality(50);
		Controller agent = new Controller("clientID:capture-quality-test");
		agent.initCommandParams();
		agent.setDeviceName(device.getFullName());
		agent.initCommandParams();
		Map<String, Object> response = agent.capture("Shot");
		assertTrue(response.toString(), response.containsKey("outFile"));
		assertEquals(50, device.getDensity());
	}
}
