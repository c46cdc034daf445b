/*
 * Predicate over log buffers that marks each tested buffer as discarded and always accepts it,
 * storing the SimulatorLogReader it was built with.
 */
package com.torlelin.device.ios;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.function.Predicate;

class CallThenAcceptPredicate implements Predicate<ProtectedByteArrayBuffer> {
    final SimulatorLogReader session;

    CallThenAcceptPredicate(SimulatorLogReader session) {
        this.session = session;
    }

    public boolean runAndAccept(final ProtectedByteArrayBuffer buffer) {
        buffer.markDiscarded();
        return true;
    }

    @Override
    public boolean test(ProtectedByteArrayBuffer protectedByteArrayBuffer) {
        return runAndAccept(protectedByteArrayBuffer);
    }
}
