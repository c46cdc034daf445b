/*
 * Action listener bound to one PropertiesDialog. It ignores the event's contents and changes the
 * dialog only through restoreAndClose.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Reports the cancel action to ActionTracker, then closes the dialog.
 */
class CancelListener implements ActionListener {
    final PropertiesDialog dialog;

    CancelListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionTracker.externalActionPerformed("cancelButton", this);
        this.dialog.restoreAndClose();
    }
}
