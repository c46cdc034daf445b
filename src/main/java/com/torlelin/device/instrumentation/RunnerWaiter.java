/*
 * Bounds how long a CommandRunner is waited for: at most six one-second joins, ending early once
 * the thread dies or any stderr text has been collected.
 */
package com.torlelin.device.instrumentation;

import com.torlelin.logging.wait.CompletionWaiter;

final class RunnerWaiter implements CompletionWaiter
  {
	final CommandRunner runner;

	RunnerWaiter(final CommandRunner runner)
	  {
		this.runner = runner;
	  }

	@Override
	public void waitForCompletion()
	  {
		final int WAIT_COUNT = 6;
		for(int i = 0; ( (i < WAIT_COUNT) && this.runner.isAlive() &&
										 this.runner.getProcessResult().result.isEmpty()); ++i)
		  {
			try
			  {
				this.runner.join(1000);
			  }
			catch (final InterruptedException ex)
			  {
				AppVersions._log.warn("Runner was interrupted!", ex);
				// Restores the interrupt flag so callers can see it.
				Thread.currentThread().interrupt();
			  }
		  }
	  }
  }
