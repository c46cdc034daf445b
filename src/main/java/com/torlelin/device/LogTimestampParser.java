/*
 * Finds the timestamp, in month-day-time form such as Jan 12 10:20:30, at the start of the lowest
 * log line that has one, searching upwards from the second-to-last line. The singleton also holds
 * a static property map written by setProperty.
 */
package com.torlelin.device;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class LogTimestampParser {
	private LogTimestampParser() {
		// The static map exists only after getInstance has run once, so setProperty before that
		// fails on null.
		properties = new HashMap<String, String>();
	}

	private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("MMM d HH:mm:ss", Locale.ENGLISH);

	static HashMap<String, String> properties;

	private static LogTimestampParser instance;

	public static LogTimestampParser getInstance() {
		if (instance == null) {
			instance = new LogTimestampParser();
		}
		return instance;
	}

	public static void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public static String extractTimestamp(String line) throws Exception {
		Date date = null;
		String dateTime = null;
		int start;

		// start from the second to last line and walk backwards
		if ((start = line.lastIndexOf('\n')) != -1) {
			start = line.lastIndexOf('\n', start - 1);
		}

		while (start != -1) {
			try {
				if ((date = logDateFormat.parse(line, new ParsePosition(start + 1))) == null) {
					start = line.lastIndexOf('\n', start - 1);
					continue;
				}
				// Takes fifteen characters after the newline; a shorter remainder throws here, and
				// the search moves one line up.
				dateTime = line.substring(start + 1, start + 16);
				break;
			} catch (Exception e) {
				start = line.lastIndexOf('\n', start - 1);
			}
		}
		if (start == -1 || date == null)
			throw new Exception("Date not found");
		return dateTime;
	}
}
