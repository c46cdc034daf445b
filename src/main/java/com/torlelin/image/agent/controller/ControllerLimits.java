/*
 * Shared constants: millisecond timeouts and poll interval, and ImageSaver's cap on queued writes.
 */
package com.torlelin.image.agent.controller;

public interface ControllerLimits {

    int commandTimeoutMs = 10_000;

    public static final int pollIntervalMs = 1000;
    int maxPendingWrites = 15;

    int longTimeoutMs = 40_000;


}
