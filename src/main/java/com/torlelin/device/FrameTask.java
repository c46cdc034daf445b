package com.torlelin.device;

/**
 * Unit of work run in submission order on the frame writer thread against the shared recording
 * state.
 */
interface FrameTask {
    /**
     * Called when a task is ready to begin processing. Should return <code>true</code> if this
     * thread has not been marked as complete and is ready for another task, or <code>false</code>
     * otherwise. Will not be called by this thread again after returning <code>false</code>.
     *
     * @return whether or not this thread is ready to accept more tasks.
     */
    boolean process(RecordingState session);
}
