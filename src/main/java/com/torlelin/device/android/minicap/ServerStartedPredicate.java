/*
 * Acceptor for the minicap launch session: output counts as started once it is non-empty and
 * contains a match of the SERVER_STARTED display pattern.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ProtectedByteArrayBuffer;

import java.util.function.Predicate;
import java.util.regex.Matcher;

/**
 * A raw Predicate: test casts to ProtectedByteArrayBuffer, so any other argument throws ClassCastException.
 */
class ServerStartedPredicate implements Predicate {
    final MinicapLauncher launcher;

    ServerStartedPredicate(MinicapLauncher launcher) {
        this.launcher = launcher;
    }

    public boolean isServerStarted(ProtectedByteArrayBuffer result) {
        boolean lStarted;
        if (result.isEmpty()) {
            lStarted = false;
        } else {
            // find searches anywhere in the buffer's text, so other startup output may surround
            // the marker.
            Matcher lmatcher = DisplayPattern.SERVER_STARTED.getPattern().matcher(result.toString());
            lStarted = lmatcher.find();
        }
        return lStarted;
    }

    @Override
    public boolean test(Object result) {
        return isServerStarted((ProtectedByteArrayBuffer) result);
    }
}
