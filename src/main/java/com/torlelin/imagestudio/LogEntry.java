package com.torlelin.imagestudio;

/**
 * One line of a device log, with its severity (the Android log priority: 2 verbose, 3 debug, 4 info,
 * 5 warning, 6 error, 7 assert).
 */
public class LogEntry {
	private static final LogEntry EMPTY = new LogEntry("", 0);

	private final String message;
	private final int severity;

	public LogEntry(String message, int severity) {
		this.message = message == null ? "" : message;
		this.severity = severity;
	}

	/** The entry of an unused slot: its message is empty. */
	public static LogEntry empty() {
		return EMPTY;
	}

	public String getMessage() {
		return message;
	}

	/** The text that a log filter searches. */
	public String getSearchText() {
		return message;
	}

	public int getSeverity() {
		return severity;
	}

	@Override
	public String toString() {
		return message;
	}
}
