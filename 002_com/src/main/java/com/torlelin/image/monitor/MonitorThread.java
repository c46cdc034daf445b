package com.torlelin.image.monitor;

/**
 * Polls once a second and starts a sample when the interval has passed.
 */
public final class MonitorThread extends Thread {
	final MonitorManager manager;

	public MonitorThread(MonitorManager manager, String name) {
		super(name);
		this.manager = manager;
	}

	public final void run() {
		MonitorManager.log.info("Monitor thread started");
		while (true) {
			if (manager.stop) {
				break;
			}

			long currTime = System.currentTimeMillis();
			if (currTime - manager.lastSampleTime < manager.sampleIntervalMs) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				continue;
			}

			Thread t = new SampleTask(this);
			t.start();

			try {
				// Waits at most 10 seconds. A slower sample keeps running, and because
				// lastSampleTime is set only when it ends, another may start.
				t.join(10000);
			} catch (InterruptedException e) {
			}
		}
		MonitorManager.log.info("Monitor thread stop");
	}
}
