package com.torlelin.recorder;

import com.torlelin.device.Device;
import com.torlelin.device.mirror.Screen;
import com.torlelin.utils.ProgressReporter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Saves the current screen of a device to a PNG file.
 */
public final class ScreenCaptureWriter {

	private ScreenCaptureWriter() {
	}

	/**
	 * Captures the device screen, in full quality or as last shown, and writes it to file.
	 *
	 * @throws IOException when the device has no screen image or the file cannot be written
	 */
	public static void write(Device device, File file, boolean fullQuality, ProgressReporter progress)
			throws IOException {
		Screen screen = fullQuality ? device.getScreenInFullQuality() : device.getScreen(false);
		BufferedImage image = screen == null ? null : screen.getImage();
		if (image == null) {
			throw new IOException("No screen image of the device");
		}
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		ImageIO.write(image, "png", file);
	}
}
