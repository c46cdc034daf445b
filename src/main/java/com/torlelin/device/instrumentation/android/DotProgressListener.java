/*
 * Minimal progress callback for the command line: each update prints one dot to the stream it was
 * given and never requests cancellation, so processing runs to the end; range, progress and
 * dispose are ignored.
 */
package com.torlelin.device.instrumentation.android;

import java.io.PrintStream;

import com.torlelin.utils.Callback;

final class DotProgressListener implements Callback {
    private PrintStream out;
    
    DotProgressListener(PrintStream out) {
       this.out = out;
    }

	@Override
	public final void setProgress(int value) {}

	@Override
	public final boolean update(int step, String message) {
		out.print(".");
		return false;
	}

	@Override
	public final void setRange(int min, int max) {}

	@Override
	public final boolean isCanceled() {
		return false;
	}

	@Override
	public final void dispose() {}
}
