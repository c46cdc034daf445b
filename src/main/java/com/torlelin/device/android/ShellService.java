package com.torlelin.device.android;

/**
 * Runs adb commands against one device and returns their output.
 */
public interface ShellService {

    long DEFAULT_TIMEOUT_MS = 30000L;

    String adbShell(long timeoutMs, IADBCommand adbCommand, String... params);

    default String adbShellWithDefaultTimeout(IADBCommand adbCommand, String... params) {
        return adbShell(DEFAULT_TIMEOUT_MS, adbCommand, params);
    }
}
