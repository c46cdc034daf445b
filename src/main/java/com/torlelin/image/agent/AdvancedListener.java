/*
 * Switches the owning configuration dialog between its basic and advanced field sets, after
 * recording the click with the action tracker.
 */
package com.torlelin.image.agent;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AdvancedListener implements ActionListener {
    final ConfigurationDialog $owner;

    AdvancedListener(ConfigurationDialog owner) {
        this.$owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        ActionTracker.externalActionPerformed("Advanced", this);
        if ($owner.isAdvancedVisibility) {
            $owner.setBasicVisibility();
        } else {
            $owner.setAdvancedVisibility();
        }
        // Repacking resizes the dialog to fit the fields that were just shown or hidden; without
        // it the window keeps its previous size.
        $owner.pack();
    }
}
