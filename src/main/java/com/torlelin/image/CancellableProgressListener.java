/*
 * A progress callback that ignores progress, messages, steps and disposal. Its only job is to
 * report cancellation through a public flag that another thread can set.
 */
package com.torlelin.image;

import com.torlelin.utils.Callback;

/**
 * <b>CancellableProgressListener.java</b>
 * 
 */
final class CancellableProgressListener implements Callback {
	/**
	 * ImageSearchThread.cancel() sets this flag, and isCancelled() hands it back to whoever polls
	 * this callback.
	 */
	public boolean cancelled = false;

	/**
	 * @see com.torlelin.utils.Callback#updateProgress(int, int)
	 */
	@Override
	public final void updateProgress(int progress, int step) {}

	/**
	 * @see com.torlelin.utils.Callback#onMessage(int, java.lang.String)
	 */
	@Override
	public final boolean onMessage(int type, String text) {
		// Every message gets false, whatever its type or text.
		return false;
	}

	/**
	 * @see com.torlelin.utils.Callback#onStep(int)
	 */
	@Override
	public final void onStep(int step) {}

	/**
	 * @see com.torlelin.utils.Callback#isCancelled()
	 */
	@Override
	public final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @see com.torlelin.utils.Callback#dispose()
	 */
	@Override
	public final void dispose() {}
}
