package com.torlelin.image.agent.wp;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;

import java.awt.Point;

import org.apache.log4j.Logger;

/**
 * A click that a replayed action makes on a Windows Phone device at a point: one tap, or two when
 * the recorded click was a double click.
 */
public class WindowsPhoneClick {
	private static final Logger log = Logger.getLogger(WindowsPhoneClick.class);

	private final AbstractDevice device;
	private final Point point;
	private final boolean doubleClick;

	public WindowsPhoneClick(Device device, Point point, boolean doubleClick) {
		this.device = (AbstractDevice) device;
		this.point = point;
		this.doubleClick = doubleClick;
	}

	public void process() {
		long start = System.currentTimeMillis();
		WPDeviceManager.tap(device, point);
		if (doubleClick) {
			WPDeviceManager.tap(device, point);
		}
		log.debug("Click processor for Windows Phone: " + (System.currentTimeMillis() - start) + " ms");
	}
}
