/*
 * Times are System.nanoTime readings stored in an AtomicLong, starting at construction, so only
 * differences between them carry meaning. scheduleStopper hands a StopperTask to the background
 * executor to repeat every period, starting one period from now.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.torlelin.utils.scheduling.ManagedProcess;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Tracks the time of the most recent update and schedules tasks that stop a pending process
 * once a given period has elapsed since that update.
 */
public class StopScheduler {
    public void updateTime() {
        lastUpdate.set(nowNanos());
    }

    public boolean hasElapsed(Duration duration) {
        // For example, with the last update at 1,000,000 ns and a 2 ms duration, this turns true
        // once nanoTime reaches 3,000,000.
        return nowNanos() >= lastUpdate.get() + duration.toNanos();
    }

    public void scheduleStopper(ManagedProcess stoppable, String taskName, Duration period, Supplier<Boolean> condition) {
        Runnable task = new StopperTask(this, condition, period, taskName, stoppable);
        BackgroundExecutor.getInstance().scheduleNamedRepeating(taskName, task, period.ms(), period.ms(), TimeUnit.MILLISECONDS);
    }

    private static long nowNanos() {
        return System.nanoTime();
    }

    /**
     * Static, so it is shared by every scheduler. Only one StopperTask across all instances can be
     * requesting a stop at any time.
     */
    final static Lock STOP_LOCK = new ReentrantLock();
    private final long startNanos = nowNanos();
    final AtomicLong lastUpdate = new AtomicLong(startNanos);

}
