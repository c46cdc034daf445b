/*
 * Runs shell commands and returns a String, with variants taking a timeout or a ProgressReporter.
 */
package com.torlelin.device.android;

import com.torlelin.utils.ProgressReporter;

public interface ShellExecutor {
    String execute(long timeout, ProgressReporter with, String... commands);

    String run(String... commands);

    String runWithTimeout(long timeout, String... commands);
}
