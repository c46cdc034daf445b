/*
 * Receives screen images from the device and keeps the agent's connected flag and overlay in step
 * with them. A non-null image goes to handleCapture. The first image after a disconnect marks the
 * agent connected, enables instrumentation and shows the overlay. A null image or a capture
 * IOException marks the agent disconnected, but only when the Titan connection is no longer alive.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.ImageListener;

import java.awt.image.BufferedImage;
import java.io.IOException;

final class ScreenCaptureListener implements ImageListener {
	private IphoneInjector screenAgent;

	ScreenCaptureListener(IphoneInjector screenAgent) {
		this.screenAgent = screenAgent;
	}

	public final void onImage(BufferedImage image) {
		try {
			if (image == null) {
				if (!screenAgent.titanConnection.isAlive()) {
					setDisconnected();
				}
				
			} else {
				screenAgent.handleCapture(false, image);
				if (!screenAgent.connected) {
					screenAgent.connected = true;
					screenAgent.instrumentationEnabled = true;
					screenAgent.instrumentationVersion = Integer.MAX_VALUE;
					boolean connected = true;
					IphoneInjector._log.debug("Connect: " + connected);
					ScreenView tr;
					if ((tr = screenAgent.parent.getView()) != null) {
						tr.setShowOverlay(true);
					}
				}
			}
		} catch (IOException e) {
			IphoneInjector._log.error("could not handle new screen capture", e);
			if (!screenAgent.titanConnection.isAlive()) {
				setDisconnected();
			}
		}
	}

	private void setDisconnected() {
		screenAgent.connected = false;
		ScreenView view;
		if ((view = screenAgent.parent.getView()) != null) {
			view.setShowOverlay(false);
		}
	}

	ScreenCaptureListener(IphoneInjector screenAgent, byte byte0) {
		this(screenAgent);
	}
}
