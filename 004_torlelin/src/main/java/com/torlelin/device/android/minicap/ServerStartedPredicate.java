/*
 * Acceptor the launcher installs on the process output: it accepts once the buffer is non-empty
 * and the SERVER_STARTED pattern is found anywhere in its text.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.function.Predicate;

class ServerStartedPredicate implements Predicate<ProtectedByteArrayBuffer> {
    final MinicapLauncher launcher;

    ServerStartedPredicate(final MinicapLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public boolean test(final ProtectedByteArrayBuffer out) {
        return !out.isEmpty() && ServerMessage.SERVER_STARTED.getPattern().matcher(out.toString()).find();
    }
}
