/*
 * Handles a committed state, given the client for the device and the committed revision.
 */
package com.torlelin.device.android.minicap.client;

interface DeviceStateHandler {
    void process(MinicapClient mcc, int revNum);
}
