/*
 * Shared launch-check states between isScreenLocked and PidWaiterThread.
 */
package com.torlelin.device.ios;

enum RunnerState {
    STOP_SCANNING,
    WAITING_FOR_RESULT,
    LAUNCHED_SUCCESSFULLY;
}
