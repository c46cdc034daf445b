/*
 * Runs the capture loop for a TitanScreenshotSupplier on an executor thread, reading the owner's
 * quality, native handle, rate limiter and listener on each pass. Each frame is captured,
 * converted on macOS, stored in latestImage, sent to the listener, and the owner's errorCount is
 * reset. After setStop the loop ends and the owner is closed. A failure also closes the owner, and
 * if it is the first failure since the last good frame, the owner is reinitialized once.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.screenshot.FrameListener;
import com.torlelin.image.agent.AgentScreenCapture;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.concurrent.Duration;

import java.awt.image.BufferedImage;

class ImageReaderLoop implements Runnable {

	/**
	 * Volatile so that setStop, called from another thread, is seen at the next loop check.
	 */
	volatile boolean stop;
	final TitanScreenshotSupplier owner;
	public ImageReaderLoop(TitanScreenshotSupplier owner) {
		this.owner = owner;		
		this.stop = false;
	}
	
	public void setStop() {
		stop = true;
	}
	
	public boolean isStopped() {
		return stop;
	}
	
	@Override
	public void run() {
		try {
			while (!stop) {
				owner.frameLimiter.restartTiming();

				BufferedImage image;
				try {
					if (owner.quality == -1) {
						image = captureViaValeria();	
					} else {
						image = owner.captureScreen(owner.quality);
					}
				} catch (RuntimeException e) {	
					// After setStop, a capture can fail because close has already cleared the
					// native handle, so the loop exits quietly instead of rethrowing.
					if (stop) {
						break;
					} else {
						throw e;
					}
				}

				if (OsUtils2.isMacOs()) {
					image = TitanScreenshotSupplier.convertToRgb(image);
				}	
				owner.latestImage.set(image);
				FrameListener screenListener = owner.listener;
				if (screenListener != null) {
					screenListener.newScreen(image);
				}				
				owner.frameLimiter.takeElapsed(Duration.ZERO);	
				owner.errorCount = 0;
					
			}
			
			
		} catch (Throwable e) {
			owner.errorCount++;
			TitanScreenshotSupplier._log.error("Error reading images", e);
			owner.close();
			if (stop) {
				return;
			}
			// Since errorCount is reset after each good frame, 1 means this is the first failure
			// in a row. init opens a new handle and starts a new loop thread, and returning here
			// skips the final close.
			if (owner.errorCount == 1) {
				owner.init();
				return;
			}
		}	
		
		owner.close();
	}

	private BufferedImage captureViaValeria() {
		return AgentScreenCapture.capture(owner.nativeHandle, owner.imageScale, owner.deviceSerial);
	}


}
