/*
 * Input adapter for a Windows Phone device that acts only on orientation keys. Releasing the
 * Landscape or Portrait key asks the shared device manager to lock that orientation, and reports
 * success when the reply status code is 0. Touch events, sendKeyEvent and the KeyEvent overload of
 * releaseKey return false. pressKey returns true, and frame capture throws
 * UnsupportedOperationException.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.DeviceKey;

import java.awt.event.KeyEvent;

public final class WPInjector extends BaseDevice {

    private WindowsPhoneDevice device = null;

    public WPInjector(WindowsPhoneDevice device) {
        this.device = device;
    }

    @Override
    public final boolean touchDown(int x, int y, boolean scale) {
        return false;
    }

    @Override
    public final boolean touchUp(int x, int y, boolean scale) {
        return false;
    }

    @Override
    public final boolean touchMove(int x, int y, boolean scale) {
        return false;
    }

    @Override
    public final boolean pressKey(DeviceKey keyCode) {
        // Every press is accepted without sending anything; only the matching releaseKey call
        // triggers an orientation request.
        return true;
    }

    @Override
    public final boolean releaseKey(DeviceKey keyCode) {
        // Example: releasing DeviceKey.Landscape sends a landscape lock, and a reply status code
        // of 0 yields true while any other code yields false. keyCode must be non-null, since
        // equals is called on it.
        if (keyCode.equals(DeviceKey.Landscape)) {
            WPGeneralMsg reply = WPDeviceManager.getInstance().lockOrientation(device, WPOrientation.LANDSCAPE);
            if (reply.getStatusCode() == 0) {
                return true;
            }
            return false;
        }
        if (keyCode.equals(DeviceKey.Portrait)) {
            WPGeneralMsg reply = WPDeviceManager.getInstance().lockOrientation(device, WPOrientation.PORTRAIT);
            if (reply.getStatusCode() == 0) {
                return true;
            }
            return false;
        }

        // Any key other than the two orientation keys is reported as not handled.
        return false;
    }

    @Override
    public final boolean sendKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    public final boolean releaseKey(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public final Snapshot captureFrame(boolean raw) {
        // Snapshots have to come from another source, because this adapter throws on every capture
        // request.
        throw new UnsupportedOperationException("Method getImage() is unsupported in class WPInjector.");
    }

    /**
     * Holds no connection of its own, so there is nothing to release.
     */
    @Override
    public final void close() {
    }
}
