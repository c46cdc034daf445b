/*
 * Stays active for its whole life, because isActive always returns true and deactivate does
 * nothing, so whoever registered it must remove it. When the queue is full, its own offer rules
 * decide what happens.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.minicap.ScreenDrawListener;

import java.util.Queue;

/** A listener that queues the index of every frame at or after a given minimal frame index. */
class NewScreenWaiter implements ScreenDrawListener {
    NewScreenWaiter(MinicapClient client, int frameId, Queue queue) {
        session = client;
        minFrame = frameId;
        this.queue = queue;
    }

    @Override
    public void onFrame(int frameIndex, ScreenDraw source) {
        // The bound is inclusive. With minFrame 5, frame 5 is queued and frame 4 is dropped.
        if (minFrame <= frameIndex) {
            queue.offer(frameIndex);
        }
    }

    @Override
    public void onDrawingStarted() {
        MinicapClient._log.debugLazy(() -> "I've suddenly terminated (device#" + session.deviceId + ')');
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public String toString() {
        return "new-screen-waiter";
    }

    final MinicapClient session;
    final int minFrame;
    final Queue queue;
}
