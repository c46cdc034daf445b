package com.torlelin.image.agent;

import com.torlelin.device.ios.ExperideviceLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.LongBuffer;

import javax.imageio.ImageIO;

/**
 * Takes one full (not recompressed) screenshot through the device's screenshot service handle and
 * scales it by the image scale, when one is given.
 */
public final class AgentScreenCapture {

	private AgentScreenCapture() {
	}

	public static BufferedImage capture(ExperideviceLibrary.experi_screenshotr_t handle, Double imageScale, String deviceSerial) {
		if (handle == null) {
			throw new RuntimeException("No screenshot service for device " + deviceSerial);
		}
		PointerByReference out = new PointerByReference();
		LongBuffer len = LongBuffer.allocate(1);
		int result = ExperideviceLibrary.get_one_screen(handle, out, len);
		if (result != 0) {
			throw new RuntimeException("Could not acquire image from device " + deviceSerial + ", error code: " + result);
		}
		Pointer screen = out.getValue();
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(screen.getByteArray(0, (int) len.get(0))));
		} catch (IOException e) {
			throw new RuntimeException("Could not read the image of device " + deviceSerial, e);
		} finally {
			ExperideviceLibrary.experifree(screen);
		}
		if (image == null) {
			throw new RuntimeException("Unknown image format from device " + deviceSerial);
		}
		if (imageScale == null || imageScale <= 0 || imageScale == 1) {
			return image;
		}
		int width = Math.max(1, (int) (image.getWidth() * imageScale));
		int height = Math.max(1, (int) (image.getHeight() * imageScale));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}
}
