package com.torlelin.image.agent.wp;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;

import java.awt.Point;

import org.apache.log4j.Logger;

/**
 * A click that a replayed action makes on a Windows Phone device at a point: a tap, or a press and
 * hold when the recorded click asked for one.
 */
public class WindowsPhoneClick {
	private static final Logger log = Logger.getLogger(WindowsPhoneClick.class);

	private final AbstractDevice device;
	private final Point point;
	private final boolean hold;

	public WindowsPhoneClick(Device device, Point point, boolean hold) {
		this.device = (AbstractDevice) device;
		this.point = point;
		this.hold = hold;
	}

	public void process() {
		long start = System.currentTimeMillis();
		if (hold) {
			WPDeviceManager.pressAndHold(device, point);
		} else {
			WPDeviceManager.tap(device, point);
		}
		log.debug("Click processor for Windows Phone: " + (System.currentTimeMillis() - start) + " ms");
	}
}
