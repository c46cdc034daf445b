/*
 * Checks whether the condition holds and the scheduler has seen no update for the interval. If so,
 * it requests the stop under the shared STOP_LOCK. Otherwise it only logs. Either way it ends by
 * throwing InternalException.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Waiter;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.ManagedProcess;

import java.util.function.Supplier;

import static com.torlelin.device.android.minicap.client.MinicapUtils.logger;

class StopperTask implements Runnable {
    StopperTask(StopScheduler scheduler, Supplier condition, Duration requiredElapse, String name, ManagedProcess stoppable) {
        this.scheduler = scheduler;
        this.condition = condition;
        this.interval = requiredElapse;
        this.name = name;
        this.stoppable = stoppable;
    }

    @Override
    public void run() {
        // condition is a raw Supplier, so its value is cast. A null or non-Boolean value throws
        // before the timing check is reached.
        if (((Boolean) condition.get()) && this.scheduler.hasElapsed(interval)) {
            StopScheduler.STOP_LOCK.lock();
            try {
                logger().debugLazy(() -> name + " is stopping the pending object");
                stoppable.requestStop();
                // The sleep keeps STOP_LOCK held for 1500 ms after the request, so any other
                // stopper waits at least that long.
                Waiter.sleep(1500);
            } finally {
                StopScheduler.STOP_LOCK.unlock();
            }
        } else {
            logger().debugLazy(() -> name + " has not stopped the pending object" + stoppable);
        }
        // thrown on purpose so that the repeating schedule ends
        throw new InternalException(null, "To abort rescheduling stopper " + name, "UNKNOWN");
    }

    final StopScheduler scheduler;
    final Supplier condition;
    final Duration interval;
    final String name;
    final ManagedProcess stoppable;
}
