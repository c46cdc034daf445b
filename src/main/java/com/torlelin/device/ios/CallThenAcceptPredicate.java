package com.torlelin.device.ios;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.function.Predicate;

/**
 * Checker for the simulator's log stream output: every chunk is marked as read and accepted, so
 * the reader thread gets each one as it arrives.
 */
class CallThenAcceptPredicate implements Predicate<ProtectedByteArrayBuffer> {
    final SimulatorLogReader owner;

    CallThenAcceptPredicate(SimulatorLogReader owner) {
        this.owner = owner;
    }

    @Override
    public boolean test(ProtectedByteArrayBuffer in) {
        in.markDiscarded();
        return true;
    }
}
