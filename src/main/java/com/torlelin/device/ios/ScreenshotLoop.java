package com.torlelin.device.ios;

import java.awt.image.BufferedImage;

import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.concurrent.Duration;

/**
 * Captures frames until stopped, storing each in latestImage and passing it to the current
 * listener.
 */
class ScreenshotLoop implements Runnable {

	volatile boolean stop;
	final ScreenshotReader reader;

	public ScreenshotLoop(ScreenshotReader screenshotReader) {
		super();
		this.reader = screenshotReader;
		this.stop = false;
	}

	public void setStop() {
		stop = true;
	}

	public boolean isStop() {
		return stop;
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				reader.throttle.waitForNextFrame();
				BufferedImage img = null;
				try {
					// A quality of -1 selects the native grabber; any other value requests a
					// compressed capture at that quality.
					if (reader.quality == -1)
						img = grabImage();
					else
						img = reader.captureImage(reader.quality);
				} catch (RuntimeException e) {  // a failure while stopping just ends the loop
					if (stop) break; else throw e;
				}
				
				if (OsUtils2.isMacOs()) {
					img = ScreenshotReader.toBgr(img);
				}
				reader.latestImage.set(img);
				ScreenListener listener = reader.screenListener; // local copy so the check and the call see the same listener
				if (listener != null) {
					listener.newScreen(img);
				}
				reader.throttle.frameDone(Duration.DEFAULT);
				reader.errorCount = 0;
			} catch (Throwable e) {
				// errorCount resets after each good frame, so only the first failure in a row
				// re-inits. A second failure in a row leaves the reader closed.
				reader.errorCount++;
				ScreenshotReader.log.error("Error reading images", e);
				reader.close();
				if (stop)
					return;
				// on the first failure a fresh capture loop is started
				if (reader.errorCount == 1)
					reader.init();
				return;
			}
		}
		// A normal exit after setStop also releases the native handle.
		reader.close();
	}

	private BufferedImage grabImage() {
		reader.lock.lock(); // close frees the handle under this lock
		try {
			return com.torlelin.image.agent.ScreenGrabber.grab(reader.screenshotHandle, reader.screenScale, reader.deviceSerial);
		} finally {
			reader.lock.unlock();
		}
	}

}
