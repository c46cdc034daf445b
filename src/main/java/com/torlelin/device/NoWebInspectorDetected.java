package com.torlelin.device;

/**
 * The web inspector of the device could not be reached, so no web view of it can be dumped or
 * searched.
 */
public class NoWebInspectorDetected extends RuntimeException {

	public NoWebInspectorDetected(Throwable cause) {
		super("No web inspector detected on the device", cause);
	}
}
