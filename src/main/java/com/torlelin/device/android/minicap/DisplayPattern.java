/*
 * Named regular expressions for parsing adb shell output: display sizes from dumpsys, minicap's
 * startup log, a ps line of a running minicap process and a rotation value. Each is compiled once
 * through CachedPattern.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.CachedPattern;

import java.util.regex.Pattern;

enum DisplayPattern {
	DISPLAY_SIZE("init=\\d+x\\d+"),
	CUR_DISPLAY_SIZE("cur=\\d+x\\d+"),
	DISPLAY_WIDTH("DisplayWidth=\\d+"),
	DISPLAY_HEIGHT("DisplayHeight=\\d+"),
	/**
	 * Matches the tail of the startup log: the JPG encoder allocation line, then one listening
	 * line each for the minicap and minicap_config servers, each optionally followed by TRACE
	 * lines.
	 */
	SERVER_STARTED(
			".*\\r?\\n"
			+ "INFO: \\[[^\\]]+\\] \\(.*\\.cpp:\\d+\\) Allocating \\d+ bytes for JPG encoder\\s*"
			+ "(TRACE: \\[[^\\]]+\\] [^:]+:\\d+\\s+)*"
			+ logPattern("minicap")
			+ logPattern("minicap_config")
			+ "$"
	),
	/**
	 * Group 1 captures the process id from a ps line of a shell-owned minicap or minicap-nopie
	 * process.
	 */
	GREP_MINICAP(
			 "shell\\s+(\\d+)\\s+\\d+\\s+\\d+\\s+\\d+\\s+[0-9a-zA-Z_\\-]+\\s+[0-9a-f]+\\s+[A-Z]\\s+.*\\/minicap(-nopie)?(\\s|$)"
	),
	GET_ROTATION(".*\"rotation\"\\s*:\\s*(\\d+).*");
	
	private static String logPattern(String service) {
		return "INFO: \\[[^\\]]+\\] \\(.*\\.cpp:\\d+\\) Server '" + service + "'"
				+ " has started listening to "
	            + "((its socket)|(port '\\d+'))\\."
	            + "\\s*"
				+ "(TRACE: \\[[^\\]]+\\] [^:]+:\\d+\\s+)*";
	}
	
	private CachedPattern pattern;

	private DisplayPattern(final String pattern)
	{
		this.pattern = CachedPattern.of(pattern);
	}

	public Pattern getPattern()
	{
		return pattern.getPattern();
	}
}
