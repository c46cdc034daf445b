package com.torlelin.image.agent.wp;

import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.InputController;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;

import java.awt.event.KeyEvent;

/**
 * Input controller for Windows Phone. Only orientation locking is carried out; the touch and key
 * calls return false to report that nothing was done.
 */
public final class WPInjector extends InputController {

    private WindowsPhoneDevice device = null;

    public WPInjector(WindowsPhoneDevice device) {
        this.device = device;
    }

    @Override
    public final boolean touchDown(int x, int y) {
        return false;
    }

    @Override
    public final boolean touchUp(int x, int y) {
        return false;
    }

    @Override
    public final boolean drag2(int x, int y) {
        return false;
    }

    @Override
    public final boolean tapElement(HardwareKey keyCode) {
        // Reports success for any key without doing anything.
        return true;
    }

    @Override
    public final boolean longPressElement(HardwareKey keyCode) {
        // Landscape and Portrait lock the device orientation, and only a status code of 0 counts
        // as success. Any other key returns false.
        if (keyCode.equals(HardwareKey.Landscape)) {
            WPGeneralMsg reply = WPDeviceManager.getInstance().lockOrientation(device, WPOrientation.LANDSCAPE);
            if (reply.getStatusCode() == 0) {
                return true;
            }
            return false;
        }
        if (keyCode.equals(HardwareKey.Portrait)) {
            WPGeneralMsg reply = WPDeviceManager.getInstance().lockOrientation(device, WPOrientation.PORTRAIT);
            if (reply.getStatusCode() == 0) {
                return true;
            }
            return false;
        }

        return false;
    }

    @Override
    public final boolean sendKey(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public final boolean releaseKey(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public final Snapshot getLanguage(boolean raw) {
        // Always throws, so callers must not request a snapshot from this controller.
        throw new UnsupportedOperationException("Method getImage() is unsupported in class WPInjector.");
    }
}
