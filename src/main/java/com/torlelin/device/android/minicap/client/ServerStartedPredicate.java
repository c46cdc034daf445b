/*
 * Lets a process runner decide whether minicap's output shows that its server has started.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.function.Predicate;
import java.util.regex.Matcher;

class ServerStartedPredicate implements Predicate {
    final MinicapClientLauncher owner;

    ServerStartedPredicate(MinicapClientLauncher owner) {
        this.owner = owner;
    }

    public boolean isServerStarted(final ProtectedByteArrayBuffer buffer) {
        if (buffer.isEmpty()) {
            return false;
        }
        // An empty buffer gives false at once; otherwise the SERVER_STARTED pattern may match
        // anywhere in the text.
        final Matcher m = MinicapPattern.SERVER_STARTED.getPattern().matcher(buffer.toString());
        return m.find();
    }

    @Override
    public boolean test(final Object o) {
        return isServerStarted((ProtectedByteArrayBuffer) o);
    }
}
