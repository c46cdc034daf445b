/*
 * On frame close, closes the panel's injector if one is set and disposes the properties dialog if
 * one was opened.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

class WindowClosedHandler extends WindowAdapter {
    final AndroidScreenPanel panel;

    WindowClosedHandler(AndroidScreenPanel l) {
        panel = l;
    }

    @Override
    public void windowClosed(WindowEvent e) {
        if (panel.injector != null) {
            try {
                // An IOException from close is ignored, so the dialog is still disposed.
                panel.injector.close();
            } catch (IOException e2) {
            }
        }
        if (panel.dialog != null) {
            panel.dialog.dispose();
        }
    }
}
