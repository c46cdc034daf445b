/*
 * Receives frames from the minicap client and keeps only the newest in its proxy's latestDraw. A
 * drawing-start event makes the proxy register a fresh listener at its current rate.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.minicap.ScreenDrawListener;
import com.torlelin.device.android.minicap.TimeFormatter;

import java.util.concurrent.atomic.AtomicBoolean;

class MinicapListener implements ScreenDrawListener {
    private final String name;
    private final AtomicBoolean active;
    final MinicapClientProxy proxy;

    MinicapListener(MinicapClientProxy proxy){
        this.proxy = proxy;
        // The creation time in the name tells listener instances apart in release logs.
        this.name = "(Created@ " + TimeFormatter.now() + ")";
        this.active = new AtomicBoolean(true);
    }

    @Override
    public void onFrame(int rtspFrameId, ScreenDraw image) {
        proxy.latestDraw.set(image);
    }

    @Override
    public void onDrawingStarted() {
        // Goes through setRefreshRate, so this listener is removed and replaced.
        proxy.setRefreshRate((int)proxy.refreshRate);
    }

    @Override
    public boolean isActive() {
        return active.get();
    }

    @Override
    public void deactivate(){
        active.set(false);
    }

    @Override
    public String toString() {
        return name;
    }
}
