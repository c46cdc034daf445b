/*
 * Runs while the client is being stopped for a restart. It advances the shared state's index
 * offset, stores the new rotation mode and a copy of the listeners there, and then stops the owner
 * with the shared future holder.
 */
package com.torlelin.device.android.minicap.client;

import java.util.concurrent.Future;

import org.apache.commons.lang3.mutable.MutableObject;

class RestartWorker implements Runnable {

    RestartWorker(final RestartTask restart, final MutableObject<Future<?>> status) {
        this.restart = restart;
        this.status = status;
    }

    @Override
    public void run() {
        MinicapUtils.logStage("Restart 2");
        // Advance the frame index offset by at least one
        final int newFrameIndexAutoPatch = Math.max(restart.owner.getFrameIndexDiff(restart.owner.state.indexOffset - 1), 1);
        restart.owner.state.indexOffset += newFrameIndexAutoPatch;
        MinicapUtils.logStage("Restart 3");
        restart.owner.state.setRotationMode(restart.orientation);
        restart.owner.state.trackers = restart.owner.getListenersCopy();
        restart.owner.stopWithFuture(status);
        MinicapClient._log.d(() -> "Restart of minicap of device#" + restart.owner.deviceId + " is done");
    }

    final RestartTask restart;
    final MutableObject<Future<?>> status;
}
