/*
 * Named regular expressions for matching minicap and adb output. Each one is compiled through
 * CachedPattern when its enum constant is built.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.CachedPattern;

import java.util.regex.Pattern;

public enum MinicapPattern {
    DISPLAY_SIZE("init=\\d+x\\d+"),
    CUR_DISPLAY_SIZE("cur=\\d+x\\d+"),
    INIT_DISPLAY_SIZE("(init|base)=\\d+x\\d+"),
    DISPLAY_WIDTH("DisplayWidth=\\d+"),
    DISPLAY_HEIGHT("DisplayHeight=\\d+"),
    /**
     * Matches the whole output tail, from the JPG encoder allocation line through the listening
     * messages of minicap and minicap_config. Any number of TRACE lines may appear between these
     * lines.
     */
    SERVER_STARTED(".*\\r?\\nINFO: \\[[^\\]]+\\] \\(.*\\.cpp:\\d+\\) Allocating \\d+ bytes for JPG encoder\\s*" +
            MinicapPattern.TRACE_INJECTION + serverStarted("minicap") +
            serverStarted("minicap_config") + "$"),
    /**
     * Group 1 captures the PID of a process owned by shell whose command ends in minicap or
     * minicap-nopie.
     */
    GREP_MINICAP("shell\\s+(\\d+)\\s+\\d+\\s+\\d+\\s+\\d+\\s+[0-9a-zA-Z_\\-]+\\s+[0-9a-f]+\\s+[A-Z]\\s+(.*\\/)?minicap(-nopie)?(\\s|$)"),
    GET_ROTATION(".*\"rotation\"\\s*:\\s*(\\d+).*"),
    MONITOR_ORIENTATION_HEADER_OR_PART_OF_IT("^\\*\\d*(\\d\\*)?$"),
    /**
     * Group 1 captures the digits between the leading stars, which must be followed by one or more
     * P or L letters.
     */
    MONITOR_ORIENTATION_BEGINNING("^\\*(\\d+)\\*(P|L)+");


    /**
     * This is a compile-time constant, so the enum constants above can use it while they are being
     * built. A non-constant static field would still be null at that point.
     */
    private static final String TRACE_INJECTION = "(TRACE: \\[[^\\]]+\\] [^:]+:\\d+\\s+)*";

    MinicapPattern(String regex) {
        pattern = CachedPattern.forPattern(regex);
    }

    public Pattern getPattern() {
        return pattern.getPattern();
    }

    private static String serverStarted(String msg) {
        return "INFO: \\[[^\\]]+\\] \\(.*\\.cpp:\\d+\\) Server '" + msg + "' has started listening to " +
                "((its socket)|(port '\\d+'))\\.\\s*" + TRACE_INJECTION;
    }

    private CachedPattern pattern;
}
