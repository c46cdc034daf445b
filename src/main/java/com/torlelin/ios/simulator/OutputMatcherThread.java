/*
 * Reads lines from a BufferedReader on its own thread until one matches a pattern, or until end of
 * stream, an interrupt or an error. A match is published through the shared AtomicReference, which
 * is the thread's only output. FbsimctlXcodebuildLauncher.waitForOutputMatch starts it and joins
 * it with a deadline, and on a match or a failure the thread also notifies any waiters on that
 * reference.
 */
package com.torlelin.ios.simulator;

import com.torlelin.utils.CachedPattern;

import java.io.BufferedReader;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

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
                // At end of stream it returns, and the waiter, which joins this thread, returns too.
                if ( line == null )
                    return;

                final Matcher matcher = cachedPattern.matcher(line);

                if ( matcher.find() ) {
                    // Set before this thread ends, so the waiter, which joins it, sees the match.
                    synchronized ( result ) {
                        result.set(matcher);
                        result.notifyAll();
                    }
                    return;
                }
            }
        } catch ( Exception e ) {
            // On a read error the result stays null, so the waiter sees no match.
            synchronized ( result ) {
                result.notifyAll();
            }
        }
    }

}
