/*
 * Handles OK: it records the action, clears the owning dialog's cancel flag so its values count as
 * accepted, then disposes it.
 */
package com.torlelin.image.agent;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkListener implements ActionListener {
    final ConfigurationDialog $owner;

    OkListener(ConfigurationDialog owner) {
        this.$owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        ActionTracker.externalActionPerformed("OK", this);
        // The flag is cleared before dispose so the waiting caller sees the change.
        this.$owner.isCancel = false;
        this.$owner.dispose();
    }
}
