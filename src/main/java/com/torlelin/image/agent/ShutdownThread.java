package com.torlelin.image.agent;

import com.torlelin.utils.Waiter;

import imagestudio.app.controller.ApplicationController;
import imagestudio.app.controller.StudioFrame;

import org.apache.log4j.Logger;

/**
 * Ends the program on a client's request. It first waits a moment, so that the request that
 * asked for the exit is answered, then closes the studio's window, if any, and exits.
 */
class ShutdownThread extends Thread {
	private static final Logger log = Logger.getLogger(ShutdownThread.class);
	private static final long ANSWER_DELAY_MS = 1000;

	private final ImageStudioBridge bridge;

	ShutdownThread(ImageStudioBridge bridge) {
		super("Shutdown");
		this.bridge = bridge;
	}

	@Override
	public void run() {
		Waiter.sleep(ANSWER_DELAY_MS);
		log.info("Exit requested through " + bridge.getClass().getSimpleName());
		StudioFrame frame = ApplicationController.getInstance().getFrame();
		if (frame != null) {
			frame.dispose();
		}
		System.exit(0);
	}
}
