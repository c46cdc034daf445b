package com.torlelin.device.mirror;

import com.torlelin.image.ScreenSource;

import java.awt.image.BufferedImage;

/**
 * A frame of a device's screen with its number in the capture sequence (-1 when not known), the
 * object that produced it (a device, an injector context, or null) and the name of that source.
 */
public class DeviceScreen implements Screen {

	public final BufferedImage image;
	private final int index;
	private final Object source;
	private final String sourceName;
	private final long timestamp = System.currentTimeMillis();

	public DeviceScreen(BufferedImage image, int index, Object source) {
		this(image, index, source, source != null ? source.toString() : null);
	}

	public DeviceScreen(BufferedImage image, int index, Object source, String sourceName) {
		this.image = image;
		this.index = index;
		this.source = source;
		this.sourceName = sourceName;
	}

	/**
	 * Takes the current frame of the injector (or any other screen source), asking again until it
	 * has an image or timeoutMs has passed (a negative timeout asks once).
	 */
	public DeviceScreen(ScreenSource injector, boolean forCapture, int timeoutMs) {
		long deadline = System.currentTimeMillis() + Math.max(timeoutMs, 0);
		Screen screen = injector.getScreen(forCapture);
		while ((screen == null || screen.getImage() == null) && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			screen = injector.getScreen(forCapture);
		}
		this.image = screen != null ? screen.getImage() : null;
		this.index = screen != null ? screen.getIndex() : -1;
		this.source = injector;
		this.sourceName = injector.toString();
	}

	@Override
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	public Object getSource() {
		return source;
	}

	public String getSourceName() {
		return sourceName;
	}

	@Override
	public String getName() {
		return sourceName;
	}
}
