package com.torlelin.image.agent;

import java.io.File;

/**
 * Records a device's screen into a video file.
 */
public interface Recorder {

	/**
	 * Starts recording into the file; throws IllegalStateException while a recording runs.
	 */
	boolean startRecording(File file);

	/**
	 * Stops the recording and returns the path of the video written, or null when nothing was
	 * recorded.
	 */
	String stop();
}
