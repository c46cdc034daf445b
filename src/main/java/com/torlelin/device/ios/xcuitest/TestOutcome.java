/*
 * Wraps a validated result and treats the test as passed only when its exit code is 0; the verdict
 * is computed once and then cached.
 */
package com.torlelin.device.ios.xcuitest;

import com.torlelin.utils.Holder;

public class TestOutcome
{

	private final TestExecutionResult result;

	public TestOutcome(TestExecutionResult result)
	{
		result.validate();
		this.result = result;
	}

	private Holder<Boolean>	passedCache	= new Holder<>();

	public boolean isPassed()
	{
		parse();
		return passedCache.get();
	}

	// computes the outcome once and caches it
	private void parse()
	{
		if (!passedCache.isPresent())
		{
			passedCache.set(computePassed());
		}
	}

	private boolean computePassed()
	{
		// Unboxes the exit code; the constructor's validate call guarantees it is not null.
		return result.getExitCode() == 0;
	}

}
