/*
 * Receives every RecordedEvent that EventRecorder.dispatch publishes.
 */
package com.torlelin.recorder;

public interface RecordingListener {

	void onRecord(RecordedEvent event);
}
