/*
 * Reacts to a change of the filter query type by recording it with ActionTracker and then having
 * the dialog rebuild its XPath through loadXpath, reached via FilterTypePanel.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FilterTypeListener implements ActionListener {
    final FilterTypePanel typePanel;

    FilterTypeListener(FilterTypePanel typePanel) {
        this.typePanel = typePanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionTracker.externalActionPerformed("Filter Type Value", this);
        this.typePanel.dialog.loadXpath();
    }
}
