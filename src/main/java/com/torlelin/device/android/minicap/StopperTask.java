/*
 * Single stop check scheduled by StopperClock: it stops its target only if the condition still
 * holds and the clock has been idle for at least the delay.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.concurrent.Stoppable;

import java.util.function.Supplier;

class StopperTask implements Runnable {
	
	final StopperClock clock;
	final Supplier condition;
	final Duration delay;
	final String name;
	final Stoppable stoppable;
	
	StopperTask(StopperClock clock, Supplier supp, Duration delay, String name, Stoppable stoppable) {
		this.clock = clock;
		this.condition = supp;
		this.delay = delay;
		this.name = name;
		this.stoppable = stoppable;
	}

	@Override
	public void run() {
		if ((Boolean)condition.get() && clock.hasTimedOut(delay)) {
			MinicapClientManager.LOG.debug(() -> name + " is stopping the pending object");
			stoppable.stop();
		} else {
			MinicapClientManager.LOG.debug(() -> name + " has not stopped the pending object" + stoppable);
		}
		// Always throws after its one check, which its message gives as the way the fixed-delay
		// schedule is aborted; a failed check is not retried.
		throw new InternalException(null, "To abort rescheduling stopper " + name, InternalException.UNKNOWN);
	}

}
