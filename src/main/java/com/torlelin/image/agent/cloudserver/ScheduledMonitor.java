/*
 * Runs one task repeatedly on the shared background executor and changes its period as the monitor
 * state changes. The constructor converts every delay to milliseconds, and start schedules the
 * first run with no initial delay. setState picks one of the three stored periods and passes it to
 * reschedule, which cancels the current schedule and starts a new one after ten seconds. The
 * running schedule is held in future, which each reschedule replaces.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class ScheduledMonitor {

    private MonitorType monitorType = null;
    private Runnable task = null;
    private long delay = -1;
    private long noDevicesDelay = -1;  //delay to use when there are no connected devices, ms
    private long noReservationDelay = -1;  //delay to use when there is no reservation, ms
    private long liveDelay = -1;
    private ScheduledFuture<?> future = null;

    /**
     * Derives the other delays from the live one: a 30 second delay gives 150 seconds without a
     * reservation and 300 seconds without devices.
     */
    public ScheduledMonitor(MonitorType monitorType, Runnable task, long delay, TimeUnit unit) {
        this(monitorType, task, delay, delay * 5L,
                delay * 10L, unit);
    }

    public ScheduledMonitor(MonitorType monitorType, Runnable task, long delay, long noReservationDelay, long noDevicesDelay, TimeUnit unit) {
        this.monitorType = monitorType;
        this.task = task;
        this.delay = unit.toMillis(delay);
        // liveDelay keeps the original period, while delay tracks the current one, so the Live
        // state can return to the original period after other states have changed delay.
        this.liveDelay = this.delay;
        this.noReservationDelay = unit.toMillis(noReservationDelay);
        this.noDevicesDelay = unit.toMillis(noDevicesDelay);
    }

    public void start() {
        // delay / 1000 is integer division, so a 1500 ms period is logged as 1 sec.
        CloudServerMonitor.log.info(monitorType.getMName() + " will run every " + (delay / 1000) + " sec");
        this.future = scheduleRun(this, 0);
    }

    public void reschedule(long delay, TimeUnit unit) {
        long millis = unit.toMillis(delay);
        // An unchanged period with an existing schedule is left alone. Otherwise the old schedule
        // is cancelled without interrupting a run already in progress.
        if(this.delay == millis && this.future != null) return;
        if(this.future != null) future.cancel(false);
        this.delay = millis;

        CloudServerMonitor.log.info(monitorType.getMName() + " will run every " + (millis / 1000) + " sec");
        // delay must be updated before this call because scheduleRun reads the period from the
        // monitor; the new schedule first runs after 10 seconds.
        future = scheduleRun(this, 10000L);
    }

    public void setState(MonitorState state) {
        switch(state) {
            case Live:
                reschedule(liveDelay, TimeUnit.MILLISECONDS);
                break;
            case NoReservation:
                reschedule(noReservationDelay, TimeUnit.MILLISECONDS);
                break;
            case NoDevices:
                reschedule(noDevicesDelay, TimeUnit.MILLISECONDS);
                break;
        }
    }

    private static ScheduledFuture<?> scheduleRun(ScheduledMonitor m, long initialDelay) {
        // The task is registered under the monitor type's name, with m.delay in milliseconds as
        // the period.
        ScheduledFuture<?> scheduledFuture = BackgroundExecutor.getInstance().scheduleNamedRepeating(m.monitorType.getMName(), m.task, initialDelay, m.delay, TimeUnit.MILLISECONDS);
        return scheduledFuture;
    }

    public MonitorType getMonitorType() {
        return monitorType;
    }

    public void setMonitorType(MonitorType monitorType) {
        this.monitorType = monitorType;
    }

    public Runnable getTask() {
        return task;
    }

    public void setTask(Runnable task) {
        this.task = task;
    }

    public long getDelay() {
        return delay;
    }

    /**
     * Changes only the field; the running schedule keeps its period until the next reschedule, and
     * scheduleRun reads the value as milliseconds.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public ScheduledFuture<?> getFuture() {
        return future;
    }

    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }
}
