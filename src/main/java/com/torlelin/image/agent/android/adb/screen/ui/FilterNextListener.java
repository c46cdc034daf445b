/*
 * Handles the next-match button: it records the action with ActionTracker, then calls the dialog's
 * updateFilterIndex with false, reaching the dialog through the FilterControls container.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FilterNextListener implements ActionListener {
    private final FilterControls container;

    FilterNextListener(FilterControls container) {
        this.container = container;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionTracker.externalActionPerformed("Filter Next (>)", this);
        this.container.dialog.updateFilterIndex(false);
    }
}
