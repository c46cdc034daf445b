/*
 * Handles a committed state, given the device id and the revision it was committed at.
 */
package com.torlelin.device.android.minicap.client;

interface DeviceIdStateHandler {
    void process(String id, int revNum);
}
