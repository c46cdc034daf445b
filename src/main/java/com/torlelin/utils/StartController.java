/*
 * Gates a single start through an atomic state. allowToStart moves DONT_START_YET to MAY_START,
 * startIfAllowed moves MAY_START to RUNNING, and stop forces STOPPED from any state.
 */
package com.torlelin.utils;

import java.util.concurrent.atomic.AtomicReference;

public class StartController {

    private final AtomicReference<RunState> state;

    public StartController(final boolean mayStart) {
        final RunState initialState = mayStart?RunState.MAY_START:RunState.DONT_START_YET;
        state = new AtomicReference<RunState>(initialState);
    }

    public boolean startIfAllowed() {
        // Compare-and-set gives true to only one concurrent caller, and no path leads from STOPPED
        // back to RUNNING.
        return state.compareAndSet(RunState.MAY_START, RunState.RUNNING);
    }

    public void stop() {
        state.set(RunState.STOPPED);
    }
    
    public boolean isRunning() {
        return state.get() == RunState.RUNNING;
    }

    public boolean hasBeenStopped() {
        return state.get() == RunState.STOPPED;
    }

    public boolean allowToStart() {
        return state.compareAndSet(RunState.DONT_START_YET, RunState.MAY_START);
    }
}
