/*
 * Handles the previous-match button by calling the dialog's updateFilterIndex with true; unlike
 * the next button, it records nothing with ActionTracker.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FilterPrevListener implements ActionListener {
    final FilterButtonsPanel panel;

    FilterPrevListener(FilterButtonsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.panel.dialog.updateFilterIndex(true);
    }
}
