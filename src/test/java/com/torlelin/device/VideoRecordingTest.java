package com.torlelin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlelin.image.Snapshot;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class VideoRecordingTest {

	@BeforeClass
	public static void startAsTheProgramDoes() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	private static BufferedImage frame(Color color) {
		BufferedImage image = new BufferedImage(160, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 160, 240);
		g.dispose();
		return image;
	}

	@Test
	public void screensOfTheDeviceAreEncodedIntoAnMp4File() throws Exception {
		DeviceInfoImpl device = new DeviceInfoImpl("agent-test", "serial-1", DeviceType.ANDROID);
		VideoBuilder builder = new VideoBuilder(device);
		assertTrue(builder.start());
		// A second start while recording is refused.
		assertEquals(false, builder.start());

		long now = System.currentTimeMillis();
		ListenerRegistry.getInstance().notifyListeners(new Snapshot(frame(Color.RED), 1, device.toString(), now));
		ListenerRegistry.getInstance().notifyListeners(new Snapshot(frame(Color.BLUE), 2, device.toString(), now + 300));
		String path = builder.stop();

		assertNotNull(path);
		byte[] bytes = Files.readAllBytes(new File(path).toPath());
		assertTrue("video is empty", bytes.length > 100);
		assertEquals("ftyp", new String(bytes, 4, 4, "ISO-8859-1"));
	}
}
