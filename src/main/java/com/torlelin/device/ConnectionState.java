package com.torlelin.device;

/**
 * The states of a device
 *
 */
public enum ConnectionState {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	Connected,
	Disconnected,
	Error;
}
