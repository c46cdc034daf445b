package com.torlelin.ios.simulator;

import com.torlelin.utils.CachedPattern;

import java.io.BufferedReader;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

/**
 * Reads lines until the first match, then publishes the Matcher under the lock and wakes the
 * waiter.
 */
class OutputMatcherThread extends Thread {
    final BufferedReader reader;
    final CachedPattern pattern;
    final AtomicReference<Matcher> matcher;
    final XcTestRunnerLauncher launcher;

    OutputMatcherThread(XcTestRunnerLauncher launcher, String name, BufferedReader reader, CachedPattern pattern, AtomicReference<Matcher> matcher) {
        super(name);
        this.launcher = launcher;
        this.reader = reader;
        this.pattern = pattern;
        this.matcher = matcher;
    }

    @Override
    public void run() {
        try {
            // parse until we find a line matching the pattern.
            while (!Thread.currentThread().isInterrupted()) {
                String line = reader.readLine();
                // At end of stream it exits, and the waiter, which joins this thread, returns.
                if(line == null) {
                    break;
                }
                Matcher m = pattern.matcher(line);
                if(m.find()) {
                    // modify matcher and notify all
                    synchronized (matcher) {
                        matcher.set(m);
                        matcher.notifyAll();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // swallow exceptions and notify.
            synchronized (matcher) {
                matcher.notifyAll();
            }
        }
    }
}
