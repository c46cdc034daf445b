package com.torlelin.utils;

/**
 * The progress reporter used where a caller hands in none: it shows nothing and is never
 * cancelled.
 */
public final class NoOpProgressMonitor implements Callback {
	private static final NoOpProgressMonitor instance = new NoOpProgressMonitor();

	private NoOpProgressMonitor() {
	}

	public static NoOpProgressMonitor getInstance() {
		return instance;
	}

	@Override
	public void setMinMaxBounds(final int min, final int max) {
	}

	@Override
	public boolean setProgressStat(final int value, String progressStatsName) {
		return false;
	}

	@Override
	public void setProgressStat(final int value) {
	}

	@Override
	public boolean isCancled() {
		return false;
	}

	@Override
	public void dispose() {
	}
}
