package com.torlelin.image.agent.appiphone;

/**
 * Asks the instrumentation for full frames while capturing is on: at once when requestCapture is
 * called, and again every few seconds while no frame has arrived yet. Frames themselves arrive on
 * the instrumentation socket or from the screenshot client.
 */
final class ScreenshotThread extends Thread {
	private static final long REQUEST_INTERVAL_MS = 5000;

	private final IosInjector injector;
	private volatile boolean finished = false;
	private volatile boolean capturing = true;
	private boolean captureRequested = false;
	private long lastRequest = 0;

	ScreenshotThread(IosInjector injector) {
		super("iOS screenshot requests " + injector.getHost());
		this.injector = injector;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!finished) {
			boolean request;
			synchronized (this) {
				long now = System.currentTimeMillis();
				request = capturing && (captureRequested
						|| (injector.getScreenImage() == null && now - lastRequest >= REQUEST_INTERVAL_MS));
				captureRequested = false;
				if (request) {
					lastRequest = now;
				}
			}
			if (request && !injector.isFullControl() && !injector.isScreenshotClientReady()) {
				try {
					injector.sendRaw(AgentCommand.RequestScreenUpdate, null, true);
				} catch (Exception e) {
					IosInjector._log.debug("Could not request a screen update", e);
				}
			}
			synchronized (this) {
				if (!finished && !captureRequested) {
					try {
						wait(REQUEST_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	void setCapturing(boolean capturing) {
		this.capturing = capturing;
	}

	synchronized void requestCapture() {
		captureRequested = true;
		notifyAll();
	}

	synchronized void finish() {
		finished = true;
		notifyAll();
	}
}
