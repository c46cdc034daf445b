/*
 * Handles Cancel: it records the action, marks the owning dialog as cancelled and disposes it.
 */
package com.torlelin.image.agent;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener {
    final ConfigurationDialog $owner;

    CancelListener(ConfigurationDialog owner) {
        this.$owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        ActionTracker.externalActionPerformed("Cancel", this);
        // The flag is set before dispose so that a caller reading isCancel once the modal dialog
        // closes sees the cancel.
        this.$owner.isCancel = true;
        this.$owner.dispose();
    }
}
