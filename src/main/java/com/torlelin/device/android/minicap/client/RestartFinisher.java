/*
 * Final step of a restart. It gets a fresh device control for the same device from the state's
 * owner, then asks that owner to create a client from the previous one with the same customization
 * and state. If no client is created, the state machine moves to STOPPED at the next revision.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.AndroidDeviceControl;

class RestartFinisher implements RevisionCallback {

    RestartFinisher(final RestartTask restart) {
        this.restart = restart;
    }

    @Override
    public void run(final int oldRevision) {
        MinicapClient._log.d(() -> "Will be restarting minicap of #" + restart.owner.deviceId + " for orientation=" + restart.orientation);
        final AndroidDeviceControl newCommandExecutor = restart.owner.state.owner
                .getClientDevice(restart.owner.deviceId, restart.owner.state.commandExecutor);
        final com.torlelin.device.android.minicap.MinicapClient newDevice = restart.owner.state.owner.createClientWithPrevious(restart.owner.deviceId, restart.owner.device,
                restart.owner.customization,
                restart.owner.state.iDevice, newCommandExecutor, restart.owner.state);
        if (newDevice == null) {
            // 1 + oldRevision makes this the revision right after the one passed to the callback.
            restart.listener.transitOnDevice(DeviceState2.STOPPED, 1 + oldRevision, restart.owner);
        }
    }

    final RestartTask restart;
}
