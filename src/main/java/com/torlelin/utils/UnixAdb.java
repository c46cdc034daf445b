/*
 * Runs commands through bash found on the PATH, prefixed with -f; the executable name is adb.
 */
package com.torlelin.utils;

class UnixAdb extends Adb {

	@Override
	public Process startProcess(ProcessBuilder pb) {
		prependArgs(pb, "bash");
		return tryStart(pb);
	}
	
	@Override
	public String getExecutableName() {
		return "adb";
	}
}
