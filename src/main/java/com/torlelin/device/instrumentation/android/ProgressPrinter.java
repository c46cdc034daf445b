/*
 * Prints one dot to the given stream for each progress step that carries a message, with no
 * newline, so the dots build up on one line. Every other call does nothing, and it never reports
 * cancellation, so a run using it cannot stop early.
 */
package com.torlelin.device.instrumentation.android;

import com.torlelin.utils.ProgressReporter;

import java.io.PrintStream;

final class ProgressPrinter implements ProgressReporter {

    final PrintStream printStream;

    ProgressPrinter(PrintStream printStream) {
        this.printStream = printStream;
    }

    @Override
    public void setProgressStat(int progress) {
    	// Do nothing
    }

    @Override
    public boolean setProgressStat(int i, String msg) {
        printStream.print(".");
        return false;
    }

    @Override
    public void setMinMaxBounds(int min, int max) {
    	// Do nothing
    }

    @Override
    public boolean isCancled() {
        return false;
    }

    @Override
    public void dispose() {
    	// Do nothing
    }
}
