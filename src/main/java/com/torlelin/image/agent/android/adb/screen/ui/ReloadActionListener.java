/*
 * Ignores the event details and only calls restoreAndClose on its dialog for each action.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadActionListener implements ActionListener {

    private PropertiesDialog dialog;
    ReloadActionListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.restoreAndClose();
    }
}
