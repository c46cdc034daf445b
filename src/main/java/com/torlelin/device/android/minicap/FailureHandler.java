/*
 * Error callback that SetUpTask registers for FAILED_TO_CREATE: it logs the failure and moves the
 * device on to UNKNOWN_DEVICE, raising the attempt count by one.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.ClientState.UNKNOWN_DEVICE;
import static com.torlelin.device.android.minicap.MinicapRegistry.LOG;

class FailureHandler implements ErrorCallback {

    final SetUpTask task;

    FailureHandler(SetUpTask task) {
        this.task = task;
    }

    @Override
    public void process(String deviceId, int attempts) {
        LOG.error(() -> "Failed to create a minicap client for device #" + deviceId);
        task.owner.stateMachine.enqueue(UNKNOWN_DEVICE, ++attempts, deviceId);
    }

}
