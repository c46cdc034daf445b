/*
 * Progress reporter that only writes "Progress n/max msg" debug lines to the IosInstrumentation
 * logger; it never reports cancellation.
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.utils.ProgressReporter;

class IosProgressListener implements ProgressReporter
{
	/**
	 * Default upper bound until setMinMaxBounds replaces it; the min value is ignored.
	 */
	int max = 7;

	@Override
	public void setMinMaxBounds(int min, int max)
	{
		this.max = max;
	}

	@Override
	public boolean setProgressStat(int progress, String msg)
	{
		IosInstrumentation.log.debug("Progress " + progress + "/" + max + " " + msg);
		return false;
	}

	@Override
	public void setProgressStat(int progress)
	{
		IosInstrumentation.log.debug("Progress " + progress + "/" + max);
	}

	@Override
	public boolean isCancled()
	{
		return false;
	}

	@Override
	public void dispose()
	{
	}
}
