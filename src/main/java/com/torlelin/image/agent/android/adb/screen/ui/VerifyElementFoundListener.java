/*
 * Records a step that checks an element can be found, using the property rows selected in the
 * owning PropertiesDialog. It makes sure the scenario has its device step, tags the step "WEB" for
 * an encoded element and "NATIVE" otherwise, and picks a locator from the selected rows. It then
 * appends and saves the step through the shared ScenarioUpdater.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.NodeAttribute;

import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class VerifyElementFoundListener implements ActionListener {

    private PropertiesDialog dialog;

    VerifyElementFoundListener(PropertiesDialog propertiesDialog) {
        dialog = propertiesDialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        int row = dialog.table.getSelectedRow();
        if (row < 0) {
            // No selected row means no locator, so the listener leaves the scenario untouched.
            return;
        }
        // Called before addStep below, so that any device step it adds ends up ahead of this one.
        dialog.ensureScriptStarted();
        String encodingAttachedToCommand = "NATIVE";
        // The tag follows selectedElement's encoded flag, not the snapshot root's disabled state.
        if (dialog.selectedElement.isEncoded()) {
            encodingAttachedToCommand = "WEB";
        }
        boolean writable = true;
        // writable keeps its default of true unless the selected row's name is an attribute of
        // selectedElement; then that attribute's flag applies.
        if (!(dialog.table.getSelectedRow() < 0 || dialog.table.getValueAt(dialog.table.getSelectedRow(), 0) == null
                || dialog.selectedElement.getAttributes()
                .get(dialog.table.getValueAt(dialog.table.getSelectedRow(), 0)) == null)) {
            writable = ((NodeAttribute) dialog.selectedElement.getAttributes()
                    .get(dialog.table.getValueAt(dialog.table.getSelectedRow(), 0))).writable;
        }
        String commandParameter = "";
        // A disabled root or a read-only attribute gives the XPath with iframes removed. Otherwise
        // a single row gives "name=value".
        if (dialog.snapshot.getRoot().isDisabled() || !writable) {
            commandParameter = dialog.getXPathWithoutIframe();
        } else {
            commandParameter = dialog.table.getValueAt(row, 0) + "=" + dialog.table.getValueAt(-(row + 2), 1);
            if (dialog.table.getSelectedRowCount() > 1) {
                // If there is more then one selected properties then transform into xpath
                commandParameter = dialog.getXPath();
            }
        }

        ScriptStep step = ScenarioUpdater.createStep(encodingAttachedToCommand, commandParameter, 0);
        ScenarioUpdater.getInstance().addStep(step);
        ScenarioUpdater.getInstance().save();
    }
}
