/*
 * Contract for reporting progress within min-max bounds, with cancellation checks and disposal.
 */
package com.torlelin.utils;

public interface ProgressReporter {
	public void setMinMaxBounds(final int min,final int max);
	public boolean setProgressStat(final int value,String progressStatsName);
	public void setProgressStat(final int value);
	public boolean isCancled();
	public void dispose();
}
