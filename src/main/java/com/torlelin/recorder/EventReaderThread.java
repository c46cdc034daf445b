/*
 * Reads lines from a process's output, parses each into a RecordedEvent tagged with the recorder
 * context, and passes it to every listener. Lines that fail to parse are dropped.
 */
package com.torlelin.recorder;

import com.torlelin.imagestudio.ErrorReporter;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class EventReaderThread extends Thread {
	public RecordingListener[] listeners;
	public Process process;
	public volatile boolean stop = false;
	public ScreenRecorder context = null;

	public EventReaderThread() {
	}

	@Override
	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					this.process.getInputStream(), "UTF-8"));

			String line;
			// stop is checked only after readLine returns, so a blocked read is not interrupted.
			while ((line = br.readLine()) != null & !this.stop) {
				RecordedEvent event = new RecordedEvent();
				if (event.parseLine(line)) {
					event.session = this.context;
					for (RecordingListener listener : this.listeners) {
						listener.onRecord(event);
					}
				}
			}
		} catch (Exception ignore) {
			// Errors after stop is set are not reported.
			if (!this.stop) {
				ErrorReporter.getInstance().report(ignore);
			}

		}
	}
}
