/*
 * Holds a started process and its captured output text; both stay null until filled.
 */
package com.torlelin.device.instrumentation.android;

public final class ProcessResult {
    public Process process = null;
    public String result = null;
}
