package com.torlelin.major.tom.def;

/**
 * Possible states of a device reported through the pipeline.
 */
public enum DeviceState {
    LIVE, LOCKED, UNAUTHORIZED, DEAD
}
