/*
 * Records one script step for the property rows selected in the owning PropertiesDialog. It first
 * makes sure the scenario has its device step, then picks a locator from the selected rows, and
 * finally appends and saves the step through the shared ScenarioUpdater.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.NodeAttribute;

import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ElementListSelectListener implements ActionListener {

    private PropertiesDialog dialog;

    ElementListSelectListener(PropertiesDialog propertiesDialog) {
        dialog = propertiesDialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        int row = dialog.table.getSelectedRow();
        // With no selected row there is nothing to locate, so neither this step nor a device step
        // is added.
        if (row < 0) {
            return;
        }
        // Runs before the new step is added, so any device step it inserts comes first in the
        // scenario.
        dialog.ensureScriptStarted();
        // Stays true unless the first selected row names an attribute of selectedElement; in that
        // case the attribute's own writable flag decides.
        boolean writable = true;
        if (!(dialog.table.getSelectedRow() < 0 || dialog.table.getValueAt(dialog.table.getSelectedRow(), 0) == null
                || dialog.selectedElement.getAttributes()
                .get(dialog.table.getValueAt(dialog.table.getSelectedRow(), 0)) == null)) {
            writable = ((NodeAttribute) dialog.selectedElement.getAttributes()
                    .get(dialog.table.getValueAt(dialog.table.getSelectedRow(), 0))).writable;
        }
        String commandParameter = "";
        // A disabled snapshot root or a non-writable attribute uses the rows' XPath with iframes
        // removed. Otherwise one row gives "name=value", and two or more rows give the full XPath.
        if (dialog.snapshot.getRoot().isDisabled() || !writable) {
            commandParameter = dialog.getXPathWithoutIframe();
        } else {
            commandParameter = dialog.table.getValueAt(row, 0) + "=" + dialog.table.getValueAt(-(row + 2), 1);
            if (dialog.table.getSelectedRowCount() > 1) {
                commandParameter = dialog.getXPath();
            }
        }

        ScriptStep step = ScenarioUpdater.createStepChecked("", commandParameter, 0, false);
        ScenarioUpdater.getInstance().addStep(step);
        ScenarioUpdater.getInstance().save();
    }
}
