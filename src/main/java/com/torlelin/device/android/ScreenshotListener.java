/*
 * Minicap frame listener used by ScreenshotTool. On each frame it sets the shared drawn flag,
 * saves the raw frame bytes to a file and decodes the image. When drawing starts, it sets
 * restarting so the tool's poll loop ends, then detaches itself from the serial's current client.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.minicap.MinicapRegistry;
import com.torlelin.device.android.minicap.ScreenDrawListener;
import com.torlelin.utils.ConcurrencyUtils;

import java.util.concurrent.atomic.AtomicBoolean;

final class ScreenshotListener implements ScreenDrawListener {
	final AtomicBoolean drawn;
	final AtomicBoolean restarting;
	final MinicapRegistry creator;
	final String serial;
	final IDevice device;

	ScreenshotListener(AtomicBoolean drawn, AtomicBoolean restarting, MinicapRegistry creator, String serial, IDevice d) {
		this.drawn = drawn;
		this.restarting = restarting;
		this.creator = creator;
		this.serial = serial;
		device = d;
	}

	@Override
	public void onFrame(int source, ScreenDraw draw) {
		drawn.set(true);
		ScreenshotTool.saveScreenshot(draw.getIndex(), draw.getResetInstraction().getData());
		ScreenshotTool.convertImage(draw, draw.getIndex());
	}

	@Override
	public void onDrawingStarted() {
		restarting.set(true);
		ConcurrencyUtils.runWithFallback(()-> {
			// Errors while looking up the client or removing the listener go to an empty fallback
			// and are ignored.
			creator.get(serial, null, device).removeListener(this);
		}, t->{});
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void deactivate() {
	}
}
