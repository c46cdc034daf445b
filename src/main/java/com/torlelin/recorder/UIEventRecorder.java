/*
 * Launches an external event-recorder executable and streams its output through an
 * EventReaderThread to registered listeners. Listeners and context must be set before start,
 * because start copies them into the reader; later additions are not seen. kill flags the reader
 * and destroys the process.
 */
package com.torlelin.recorder;

import imagestudio.ProcessKiller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class UIEventRecorder implements Recorder {
	private static String executableName = "UIEventRecorder.exe";
	private ArrayList<RecordingListener> listeners = new ArrayList<RecordingListener>();
	private Process process = null;
	private EventReaderThread reader = null;
	private ScreenRecorder context = null;

	@Override
	public void onEvent(RecordedEvent event) {
	}

	@Override
	public void addListeners(RecordingListener... listeners) {
		Collections.addAll(this.listeners, listeners);
	}

	@Override
	public void start(boolean scanText, boolean force) {
		try {
			// Ends any running copy of the executable before starting a new one.
			ProcessKiller.killProcess(executableName);
			this.reader = new EventReaderThread();
			this.reader.context = this.context;
			this.reader.listeners = (RecordingListener[]) this.listeners
					.toArray(new RecordingListener[this.listeners.size()]);
			// Runs the executable from the bin folder under the working directory.
			this.process = Runtime.getRuntime().exec("bin\\" + executableName,
					null, new File(System.getProperty("user.dir")));
			this.reader.process = this.process;
			this.reader.start();
		} catch (Throwable t) {
			// Any failure, including a checked IOException from exec, propagates unchanged.
			throw sneakyThrow(t);
		}
	}

	@Override
	public void kill() {
		if (this.reader != null) {
			// The reader exits once its current read returns; destroying the process ends the
			// stream.
			this.reader.stop = true;
			this.reader = null;

		}
		if (this.process != null) {
			this.process.destroy();
			this.process = null;

		}
	}

	@Override
	public void setContext(ScreenRecorder sr) {
		this.context = sr;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
