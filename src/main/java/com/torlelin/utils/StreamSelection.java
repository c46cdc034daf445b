package com.torlelin.utils;

/**
 * Which output streams of a process to read: standard output, standard error or both.
 */
public enum StreamSelection {
	STDOUT,
	STDERR,
	BOTH;

	/**
	 * Whether this selection takes in the given stream: BOTH takes in STDOUT and STDERR.
	 */
	public boolean isA(StreamSelection stream) {
		return this == stream || this == BOTH;
	}
}
