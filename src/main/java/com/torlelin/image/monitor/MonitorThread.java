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

			while (t.isAlive() && !manager.stop) {
				try {
					// Waits in steps of 10 seconds until the sample ends or the monitor
					// stops, so a new sample never starts while one is still running.
					t.join(10000);
				} catch (InterruptedException e) {
				}
			}
		}
		MonitorManager.log.info("Monitor thread stop");
	}
}
