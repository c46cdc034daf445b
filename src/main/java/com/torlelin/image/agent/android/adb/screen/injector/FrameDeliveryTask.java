/*
 * Runnable that reads the capture thread's size, image and rotated flag when it runs, passes them
 * to the listener, then marks the frame delivered.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

final class FrameDeliveryTask implements Runnable {
	private ScreenCaptureThread captureThread;

	FrameDeliveryTask(ScreenCaptureThread screenCaptureThread) {
		this.captureThread = screenCaptureThread;
	}

	@Override
	public final void run() {
		this.captureThread.listener.onFrame(this.captureThread.size, this.captureThread.image, this.captureThread.rotated);
		ScreenCaptureThread.setFrameDelivered(captureThread, true);
	}
}
