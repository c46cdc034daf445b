package com.torlelin.device.android;

import com.torlelin.utils.OutputHandler;

/**
 * Runs shell commands and returns a string; execute and runWithTimeout also take a timeout.
 */
public interface ShellExecutor {
    String execute(long timeout, OutputHandler with, String... commands);

    String run(String... commands);

    String runWithTimeout(long timeout, String... commands);
}
