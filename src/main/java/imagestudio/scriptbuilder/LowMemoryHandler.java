package imagestudio.scriptbuilder;

import org.apache.log4j.Logger;

/**
 * What the studio does when the heap runs low while recording: the running recording session is
 * stopped and the memory it held is given back.
 */
public final class LowMemoryHandler {
	private static final Logger log = Logger.getLogger(LowMemoryHandler.class);
	private static final LowMemoryHandler instance = new LowMemoryHandler();

	private LowMemoryHandler() {
	}

	public static LowMemoryHandler getInstance() {
		return instance;
	}

	/**
	 * Stops the running recording session.
	 *
	 * @param message what ran low, or null for the heap in general
	 */
	public void onLowMemory(String message) {
		log.error("Low memory, the recording is stopped" + (message == null ? "" : ": " + message));
		ScriptRecorder.getInstance().stopRecording();
		System.gc();
	}
}
