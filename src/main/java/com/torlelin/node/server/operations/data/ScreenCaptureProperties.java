package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

/**
 * Starts the screen capture of the device at the given image quality.
 */
@DontObfuscate
public class ScreenCaptureProperties extends Command {
	private int quality;

	public ScreenCaptureProperties() {
		super("screenCapture");
	}

	public ScreenCaptureProperties setQuality(int quality) {
		this.quality = quality;
		return this;
	}
}
