package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogDisposeListener extends WindowAdapter {
    private AndroidScreenDialog dialog;

    DialogDisposeListener(AndroidScreenDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void windowClosed(WindowEvent e) {
        // Closing the screen dialog also disposes the properties dialog, if object spy opened one.
        if (dialog.propertiesDialog != null) {
            dialog.propertiesDialog.dispose();
        }
    }
}
