package com.torlelin.ios.simulator;

import com.torlelin.utils.CachedPattern;

import java.io.BufferedReader;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

/**
 * Reads lines until the first match, end of stream, or interrupt. A match is published through
 * result, and waiters are woken.
 */
class OutputMatcherThread extends Thread {

    final BufferedReader output;
    final CachedPattern cachedPattern;
    final AtomicReference<Matcher> result;
    final FbsimctlXcodebuildLauncher owner;

    OutputMatcherThread(FbsimctlXcodebuildLauncher fbsimctlXcodebuildLauncher, String name, BufferedReader output,
            CachedPattern cachedPattern, AtomicReference<Matcher> result) {
        super(name);
        this.owner = fbsimctlXcodebuildLauncher;
        this.output = output;
        this.cachedPattern = cachedPattern;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            while ( !Thread.currentThread().isInterrupted() ) {
                String line = output.readLine();
                // End of stream returns without notifying, so the waiter runs until its deadline.
                if ( line == null )
                    return;

                final Matcher matcher = cachedPattern.matcher(line);

                if ( matcher.find() ) {
                    // Setting and notifying under the same monitor the waiter uses means a waiter
                    // already in result.wait is woken.
                    synchronized ( result ) {
                        result.set(matcher);
                        result.notifyAll();
                    }
                    return;
                }
            }
        } catch ( Exception e ) {
            // On a read error, waiters are woken with result still null.
            synchronized ( result ) {
                result.notifyAll();
            }
        }
    }

}
