/*
 * Accepts only names that start with the prefix, end in .log and are exactly as long as the prefix
 * plus a 20-character stamp plus the extension. For example, prefix "app" requires 27 characters,
 * whatever the stamp holds.
 */
package com.torlelin.utils;

import java.io.File;
import java.io.FilenameFilter;

class RollingLogFileFilter implements FilenameFilter {
	String prefix = "";
	private int expectedLength;

	final STRollingFileAppender appender;
	public RollingLogFileFilter(STRollingFileAppender sTRollingFileAppender, String prefix) {
		this.appender = sTRollingFileAppender;
		this.prefix = prefix;
		this.expectedLength = prefix.length() + "-yyyy-MM-dd-HH-mm-ss".length() + ".log".length();
	}

	@Override
	public boolean accept(File dir, String name) {
		if (name.startsWith(prefix) && name.endsWith(".log")) {
			if (name.length() == expectedLength) {
				return true;
			}
		}
		return false;
	}

}
