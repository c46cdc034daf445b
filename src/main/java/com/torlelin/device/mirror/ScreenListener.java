/*
 * Forwards device bus events to its ScreenMirror: a connection change updates the mirror's flag
 * and then its callback, and each new frame goes through the normal, non-forced update path.
 */
package com.torlelin.device.mirror;

import com.torlelin.device.Device;

final class ScreenListener implements ConnectionListener, ScreenDataListener {

    final ScreenMirror screen;

    ScreenListener(final ScreenMirror screen) {
        this.screen = screen;
    }

    @Override
    public void onConnectionChange(final Device d, final boolean connected) {
        // The flag is set before the callback, so onConnectionChanged already sees the new
        // isConnected value.
        this.screen.connected = connected;
        this.screen.onConnectionChanged(connected);
    }

    @Override
    public void handleNewScreenData(final DeviceScreen screenData) {
        // Not forced, so frames are dropped while the mirror is disabled or when
        // shouldSkipScreenData returns true.
        this.screen.updateScreenData(screenData, false);
    }

}
