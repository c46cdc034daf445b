package com.torlelin.utils;

/**
 * Progress and cancel callback that long tasks (instrumentation, web dumps, image searches,
 * recordings) report through. It is a {@link ProgressReporter} under the names that these callers
 * use: the bounds go to {@link #setRange}, a step to {@link #setProgress}, a step with its text to
 * {@link #update}, which answers whether the task should stop.
 */
public interface Callback extends ProgressReporter {

	default void setRange(int min, int max) {
	}

	default void setProgress(int value) {
	}

	/** Reports a step with its text; true asks the task to stop. */
	default boolean update(int step, String message) {
		setProgress(step);
		return isCanceled();
	}

	default boolean isCanceled() {
		return isCancelled();
	}

	default boolean isCancelled() {
		return false;
	}

	@Override
	default void dispose() {
	}

	default void setProgress(int min, int max) {
		setRange(min, max);
	}

	default void updateProgress(int min, int max) {
		setRange(min, max);
	}

	default void setValue(int value) {
		setProgress(value);
	}

	default void setStep(int step) {
		setProgress(step);
	}

	default void onStep(int step) {
		setProgress(step);
	}

	default boolean report(int step, String message) {
		return update(step, message);
	}

	default boolean onProgress(int step, String message) {
		return update(step, message);
	}

	default boolean setStatusText(int step, String message) {
		return update(step, message);
	}

	default boolean onMessage(int step, String message) {
		return update(step, message);
	}

	@Override
	default void setMinMaxBounds(final int min, final int max) {
		setRange(min, max);
	}

	@Override
	default boolean setProgressStat(final int value, String progressStatsName) {
		return update(value, progressStatsName);
	}

	@Override
	default void setProgressStat(final int value) {
		setProgress(value);
	}

	@Override
	default boolean isCancled() {
		return isCanceled();
	}

	/**
	 * The reporter itself when it is a Callback, else a Callback that reports to it; null for null.
	 */
	static Callback of(ProgressReporter reporter) {
		if (reporter == null || reporter instanceof Callback) {
			return (Callback) reporter;
		}
		return new Callback() {
			@Override
			public void setRange(int min, int max) {
				reporter.setMinMaxBounds(min, max);
			}

			@Override
			public void setProgress(int value) {
				reporter.setProgressStat(value);
			}

			@Override
			public boolean update(int step, String message) {
				return reporter.setProgressStat(step, message);
			}

			@Override
			public boolean isCancelled() {
				return reporter.isCancled();
			}

			@Override
			public void dispose() {
				reporter.dispose();
			}
		};
	}
}
