package com.torlelin.device.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One adb command: its prefix words (for example "shell") and its own words (for example
 * "dumpsys", "battery"). generateCommand joins them with the caller's parameters.
 */
public interface IADBCommand {

    String[] getCurr();

    default String[] getPrefix() {
        return new String[0];
    }

    /**
     * Prefix words, then the command's words (none when getCurr is null), then params.
     */
    default String[] generateCommand(String... params) {
        List<String> command = new ArrayList<>(Arrays.asList(getPrefix()));
        if (getCurr() != null) {
            command.addAll(Arrays.asList(getCurr()));
        }
        if (params != null) {
            command.addAll(Arrays.asList(params));
        }
        return command.toArray(new String[0]);
    }
}
