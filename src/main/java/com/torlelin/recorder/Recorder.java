/*
 * Contract for an event source that feeds recorded events to listeners between start and kill.
 */
package com.torlelin.recorder;

public interface Recorder {
	void addListeners(RecordingListener... listeners);

	void start(boolean scanText, boolean force);

	void onEvent(RecordedEvent event);

	void kill();

	void setContext(ScreenRecorder context);
}
