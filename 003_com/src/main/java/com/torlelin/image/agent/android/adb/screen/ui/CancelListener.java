package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ExternalActions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Reports the cancel action to ExternalActions, then closes the dialog.
 */
class CancelListener implements ActionListener {
    final PropertiesDialog dialog;

    CancelListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ExternalActions.externalActionPerformed("cancelButton", this);
        this.dialog.closeDialog();
    }
}
