/*
 * Frame listener that passes each frame index at or above the minimum given at construction to a
 * queue, waking the thread that fetchScreen blocks on that queue; dispose only logs which device's
 * session ended.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;

import java.util.Queue;

class FrameWaiter implements FrameListener {

    final int minIndex;
    final Queue queue;
    final MinicapSession client;

    FrameWaiter(MinicapSession client, int currentScreenIndex, Queue queue) {
        this.client = client;
        this.minIndex = currentScreenIndex;
        this.queue = queue;
    }

    @Override
    public void onFrame(int index, ScreenDraw screenDraw) {
        if (minIndex <= index) {
            // With the capacity-one queue fetchScreen supplies, offer returns false once a
            // matching index is already held, so later indexes are dropped instead of blocking the
            // caller.
            queue.offer(index);
        }
    }

    @Override
    public void dispose() {
        MinicapSession.LOG.info(() -> "I've suddenly terminated (device#" + client.deviceId + ')');
    }

}
