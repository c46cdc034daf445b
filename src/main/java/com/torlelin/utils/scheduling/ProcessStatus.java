/*
 * Lets callers ask whether a process is currently running.
 */
package com.torlelin.utils.scheduling;

public interface ProcessStatus {
    boolean isRunning();
}
