package com.torlelin.image.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DummyDevice;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.mirror.DeviceEventBus;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class VideoRecordingCommandTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static BufferedImage frame(int rgb) {
		BufferedImage image = new BufferedImage(160, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 160; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		return image;
	}

	/** Behind the licence check, as setDevice leaves the session: the client records the device's screen. */
	@Test(timeout = 60000)
	public void aClientCommandRecordsTheDeviceScreenIntoAVideoFile() throws Exception {
		ImageStudioConfiguration.initWithProgramName("agent-test");
		DummyDevice device = new DummyDevice("video-serial-1");
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
		Controller controller = new Controller("clientID:agent-test");
		controller.setDeviceName(device.getFullName());

		controller.initCommandParams();
		File target = new File(tmp.getRoot(), "run");
		Map<String, Object> started = controller.startVideoRecording(target.getPath());
		assertEquals(started.toString(), true, started.get("status"));
		// the device's screen reader hands each frame on as it arrives
		for (int i = 0; i < 6; i++) {
			DeviceEventBus.INSTANCE.fireNewCaptureEvent(new DeviceScreen(frame(i % 2 == 0 ? 0xff0000 : 0x0000ff), i, device));
			Thread.sleep(200);
		}
		controller.initCommandParams();
		Map<String, Object> stopped = controller.stopVideoRecording();
		assertEquals(stopped.toString(), true, stopped.get("status"));

		File video = new File((String) stopped.get("text"));
		assertEquals(target.getPath() + ".webm", video.getPath());
		byte[] bytes = Files.readAllBytes(video.toPath());
		assertTrue("video is empty", bytes.length > 100);
		assertEquals("ftyp", new String(bytes, 4, 4, "ISO-8859-1"));
		controller.initCommandParams();
		assertFalse((Boolean) controller.stopVideoRecording().get("status"));
	}

	/** A recording whose file outgrows the size limit ends, without holding up the screens that go on arriving. */
	@Test(timeout = 60000)
	public void aRecordingPastItsSizeLimitEndsWithoutHoldingUpTheScreens() throws Exception {
		ImageStudioConfiguration.initWithProgramName("agent-test");
		ImageStudioConfiguration.getInstance2().setProperty("VideoBuilder.videoMaxSize", "1");
		try {
			DummyDevice device = new DummyDevice("video-serial-2");
			device.setState(DeviceStatus.Ready);
			DeviceManager.getInstance().addDevice(device);
			Controller controller = new Controller("clientID:agent-test");
			controller.setDeviceName(device.getFullName());
			controller.initCommandParams();
			File target = new File(tmp.getRoot(), "limited");
			assertEquals(true, controller.startVideoRecording(target.getPath()).get("status"));
			DeviceEventBus.INSTANCE.fireNewCaptureEvent(new DeviceScreen(frame(0xff0000), 0, device));
			File video = new File(target.getPath() + ".webm");
			for (int i = 0; i < 100 && video.length() <= 1; i++) Thread.sleep(50);

			long before = System.currentTimeMillis();
			DeviceEventBus.INSTANCE.fireNewCaptureEvent(new DeviceScreen(frame(0x0000ff), 1, device));
			long held = System.currentTimeMillis() - before;
			assertTrue("the screen was held up for " + held + " ms", held < 1000);
			// the recording has ended by itself: the stop gives the file written so far
			Thread.sleep(3000);
			controller.initCommandParams();
			Map<String, Object> stopped = controller.stopVideoRecording();
			assertEquals(stopped.toString(), video.getPath(), stopped.get("text"));
			byte[] bytes = Files.readAllBytes(video.toPath());
			assertEquals("ftyp", new String(bytes, 4, 4, "ISO-8859-1"));
		} finally {
			ImageStudioConfiguration.getInstance2().setProperty("VideoBuilder.videoMaxSize", null);
		}
	}
}
