package com.torlelin.device.android;

/**
 * A shell service that also runs raw adb arguments and starts long-running adb processes.
 */
public interface ShellRunner extends ShellService {

    String adbShell(long timeoutMs, String... params);

    /**
     * Starts the command without waiting; the caller owns the returned process. Null when it could
     * not start.
     */
    CommandLineRunResult startShellRunner(String... params);
}
