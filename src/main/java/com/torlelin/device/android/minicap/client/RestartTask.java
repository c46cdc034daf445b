/*
 * Begins a restart by asking the owner to stop the client, passing a RestartWorker and a holder
 * for the stop's future. Only when stopClient returns true does the state machine move to
 * ALMOST_STOPPED at the next revision, with a RestartFinisher to complete the restart. Otherwise
 * the restart is logged as skipped.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.Orientation;

import java.util.concurrent.Future;

import org.apache.commons.lang3.mutable.MutableObject;

class RestartTask implements RevisionCallback {

    RestartTask(final MinicapClient owner, final Orientation orientation, final MinicapStateMachine listener) {
        this.owner = owner;
        this.orientation = orientation;
        this.listener = listener;
    }

    @Override
    public void run(final int oldRevision) {
        MinicapUtils.logStage("Restart 1");
        // Shared by stopClient and the worker, which passes it on to stopWithFuture.
        final MutableObject<Future<?>> status = new MutableObject<>();
        final Runnable restartWorker = new RestartWorker(this, status);
        if (owner.stopClient(restartWorker, status)) {
            listener.transitWithCallback(DeviceState2.ALMOST_STOPPED, 1 + oldRevision, owner, new RestartFinisher(this));
        } else {
            MinicapClient._log.d(() -> "Restart of minicap of device#" + owner.deviceId + " did not take place");
        }
    }

    final MinicapClient owner;
    final Orientation orientation;
    final MinicapStateMachine listener;
}
