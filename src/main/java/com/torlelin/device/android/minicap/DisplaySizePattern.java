/*
 * Named regular expressions, compiled once per constant through CachedPattern, for reading display
 * sizes, minicap start-up output, ps output, rotation values and orientation-monitor output.
 */
package com.torlelin.device.android.minicap;

import java.util.regex.Pattern;

import com.torlelin.utils.CachedPattern;

enum DisplaySizePattern {
	DISPLAY_SIZE("init=\\d+x\\d+"),
	CUR_DISPLAY_SIZE("cur=\\d+x\\d+"),
	INIT_DISPLAY_SIZE("init=\\d+x\\d+"),
	DISPLAY_WIDTH("DisplayWidth=\\d+"),
	DISPLAY_HEIGHT("DisplayHeight=\\d+"),
	/**
	 * Matches the tail of the start-up output: an INFO line about allocating bytes for the JPG
	 * encoder, optional TRACE lines, then started-listening lines for minicap and minicap_config,
	 * anchored at the end.
	 */
	SERVER_STARTED(".*\\r?\\nINFO: \\[[^\\]]+\\] \\(.*\\.cpp:\\d+\\) Allocating \\d+ bytes for JPG encoder\\s*(TRACE: \\[[^\\]]+\\] [^:]+:\\d+\\s+)*"+buildServerPattern("minicap")+buildServerPattern("minicap_config")+"$"),
	/**
	 * Group 1 captures the PID of a shell-owned minicap or minicap-nopie process, with or without
	 * a path prefix.
	 */
	GREP_MINICAP("shell\\s+(\\d+)\\s+\\d+\\s+\\d+\\s+\\d+\\s+[0-9a-zA-Z_\\-]+\\s+[0-9a-f]+\\s+[A-Z]\\s+(.*\\/)?minicap(-nopie)?(\\s|$)"),
	GET_ROTATION(".*\"rotation\"\\s*:\\s*(\\d+).*"),
	MONITOR_ORIENTATION_HEADER_OR_PART_OF_IT("^\\*\\d*(\\d\\*)?$"),
	MONITOR_ORIENTATION_BEGINNING("^\\*(\\d+)\\*(P|L)+"),
	;

	private CachedPattern pattern;

	DisplaySizePattern(String patternStr) {
		pattern = CachedPattern.forPattern(patternStr);
	}

	public Pattern getPattern() {
		return pattern.getPattern();
	}

	private static String buildServerPattern(String name) {
		return new StringBuilder().append("INFO: \\[[^\\]]+\\] \\(.*\\.cpp:\\d+\\) Server '").append(name).append("' has started listening to ")
				.append("((its socket)|(port '\\d+'))\\.\\s*").append("(TRACE: \\[[^\\]]+\\] [^:]+:\\d+\\s+)*").toString();
	}

}
