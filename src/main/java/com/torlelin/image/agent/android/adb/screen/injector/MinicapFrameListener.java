/*
 * Passes minicap callbacks to a MinicapInjector: each frame overwrites the injector's latest draw,
 * so only the newest is kept, and disposal registers the injector again at its stored refresh
 * rate.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.android.ScreenDraw;

class MinicapFrameListener implements com.torlelin.device.android.minicap.FrameListener {
    final MinicapInjector injector;

    MinicapFrameListener(MinicapInjector injector){
        this.injector=injector;
    }
    @Override
    public void onFrame(final int frameIndex, final ScreenDraw screenDraw) {
        injector.latestDraw.set(screenDraw);
    }

    @Override
    public void dispose() {
        injector.setRefreshRate((int)injector.refreshRate);
    }
}
