package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.mirror.DeviceEventBus;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogDisposeListener extends WindowAdapter {
    /** Whether closing the dialog stops the injection of its injector control. */
    private static boolean injectionEnabled = true;
    /** The device whose screen the dialog shows; it forgets the dialog once it is closed. */
    private static AbstractDevice device;

    private AndroidScreenDialog dialog;

    static void setInjectionEnabled(boolean enabled) {
        injectionEnabled = enabled;
    }

    static void register(AbstractDevice registered) {
        device = registered;
    }

    DialogDisposeListener(AndroidScreenDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void windowClosed(WindowEvent e) {
        // Closing the screen dialog also disposes the properties dialog, if object spy opened one.
        if (dialog.propertiesDialog != null) {
            dialog.propertiesDialog.dispose();
        }
        if (injectionEnabled && dialog.injectorControl != null) {
            dialog.injectorControl.setInjecting(false);
        }
        // the closed window takes no more of the device's frames
        DeviceEventBus.INSTANCE.removeListener(null, dialog);
        if (device != null && device.getWindow() == dialog) {
            device.setWindow(null);
        }
    }
}
