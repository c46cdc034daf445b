/*
 * A queued request for a state move. It holds the destination, the callback to run after the move,
 * and the requester's stack frames for history. Equality and hash use only the destination, so two
 * requests for the same state are equal whatever their callbacks.
 */
package com.torlelin.device.android.minicap.client;

import java.util.List;

final class PendingRequest {
    final DeviceState2 targetState;
    final RevisionCallback callback;
    final List<StackTraceElement> stackTrace;

    PendingRequest(DeviceState2 targetState, RevisionCallback callback, List<StackTraceElement> stackTrace) {
        this.targetState = targetState;
        this.callback = callback;
        this.stackTrace = stackTrace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PendingRequest && ((PendingRequest) o).targetState == targetState;
    }

    @Override
    public int hashCode() {
        return targetState.hashCode();
    }

    @Override
    public String toString() {
        return targetState.name();
    }
}
