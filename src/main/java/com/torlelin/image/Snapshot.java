package com.torlelin.image;

import com.torlelin.device.mirror.Screen;
import com.torlelin.image.agent.InputController;
import com.torlelin.image.agent.iphone.IphoneAgent;

import java.awt.image.BufferedImage;
import java.util.function.Function;

/**
 * One captured screen of a device: the image, its frame index (-1 when unknown) and the name of
 * the device (name and deviceName are the same). timestamp is when the screen was captured, which
 * a copy keeps from the original.
 */
public class Snapshot implements Screen {

	public final BufferedImage image;
	public final int index;
	public final String deviceName;
	public final String name;
	public final long timestamp;

	public Snapshot(BufferedImage image, int index, String name) {
		this(image, index, name, System.currentTimeMillis());
	}

	public Snapshot(BufferedImage image, int index, String name, long timestamp) {
		this.image = image;
		this.index = index;
		this.deviceName = name;
		this.name = name;
		this.timestamp = timestamp;
	}

	/**
	 * The current screen of a device's input controller. With a timeout above zero, a screen not
	 * yet captured (no image) is asked for again every 50 ms until the timeout has passed.
	 */
	public Snapshot(InputController source, boolean refresh, int timeout) {
		this(capture(source::getLanguage, source, refresh, timeout));
	}

	/**
	 * The current screen of an iOS agent, asked for in the same way.
	 */
	public Snapshot(IphoneAgent source, boolean refresh, int timeout) {
		this(capture(source::getLanguage, source, refresh, timeout));
	}

	private Snapshot(Snapshot screen) {
		this(screen.image, screen.index, screen.name, screen.timestamp);
	}

	/**
	 * The screen as a Snapshot: the screen itself when it is one, else a copy of its image, index
	 * and time under the name "unknown".
	 */
	public static Snapshot of(Screen screen) {
		if (screen == null || screen instanceof Snapshot) {
			return (Snapshot) screen;
		}
		return new Snapshot(screen.getImage(), screen.getIndex(), "unknown", screen.getTimestamp());
	}

	private static Snapshot capture(Function<Boolean, Snapshot> grab, Object source, boolean refresh, int timeout) {
		long end = System.currentTimeMillis() + timeout;
		Snapshot screen = grab.apply(refresh);
		while ((screen == null || screen.image == null) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			screen = grab.apply(refresh);
		}
		if (screen == null) {
			throw new IllegalStateException("No screen was received from " + source);
		}
		return screen;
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

	@Override
	public String getName() {
		return name;
	}
}
