package com.torlelin.image.monitor;

import java.util.ArrayList;

/**
 * Takes one reading per monitor name and records it on every monitor of that name.
 */
final class SampleTask extends Thread {
	private MonitorThread monitorThread;

	SampleTask(MonitorThread monitorThread) {
		super();
		this.monitorThread = monitorThread;
	}

	public final void run() {
		MonitorManager manager = this.monitorThread.manager;
		for (String name : manager.monitorsByName.keySet()) {
			ArrayList<Monitor> monitors = manager.monitorsByName.get(name);

			// All monitors under one name get the same timestamp.
			long currTime = System.currentTimeMillis();
			// monitors sharing a name share one reading
			Object currVal;
			try {
				currVal = ((Monitor) monitors.get(0)).readValue();
			} catch (Exception e) {
				// skip this name when its reading fails; sample the rest
				continue;
			}

			for (Monitor m : monitors) {
				m.recordSample(currVal, currTime, manager.startTime);
			}
		}

		// Set after all reads, so the interval counts from the end of sampling.
		manager.lastSampleTime = System.currentTimeMillis();
	}
}
