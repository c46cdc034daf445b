/*
 * Records a send-text step for the property rows selected in the owning PropertiesDialog. It makes
 * sure the scenario has its device step, tags the step "WEB" for an encoded element and "NATIVE"
 * otherwise, and picks a locator from the selected rows. It then appends and saves the step
 * through the shared ScenarioUpdater, with the step's data text left empty.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.NodeAttribute;

import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ElementSendTextListener implements ActionListener {

    private PropertiesDialog dialog;

    ElementSendTextListener(PropertiesDialog propertiesDialog) {
        dialog = propertiesDialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        int row = dialog.table.getSelectedRow();
        // Without a selected row the listener returns before touching the scenario.
        if (row < 0) {
            return;
        }
        // Must run before addStep below, so that a device step it inserts precedes this one.
        dialog.ensureScriptStarted();
        String encodingAttachedToCommand = "NATIVE";
        if (dialog.selectedElement.isEncoded()) {
            encodingAttachedToCommand = "WEB";
        }
        boolean writable = true;
        // writable defaults to true. It takes the attribute's own flag only when the selected
        // row's name maps to an attribute of selectedElement.
        if (!(dialog.table.getSelectedRow() < 0 || dialog.table.getValueAt(dialog.table.getSelectedRow(), 0) == null
                || dialog.selectedElement.getAttributes()
                .get(dialog.table.getValueAt(dialog.table.getSelectedRow(), 0)) == null)) {
            writable = ((NodeAttribute) dialog.selectedElement.getAttributes()
                    .get(dialog.table.getValueAt(dialog.table.getSelectedRow(), 0))).writable;
        }
        String commandParameter = "";
        // Same choice as PropertiesDialog.getCommandParameter. A disabled root or a read-only
        // attribute gives an XPath without iframes; otherwise one row gives "name=value" and
        // several rows give the full XPath.
        if (dialog.snapshot.getRoot().isDisabled() || !writable) {
            commandParameter = dialog.getXPathWithoutIframe();
        } else {
            commandParameter = dialog.table.getValueAt(row, 0) + "=" + dialog.table.getValueAt(-(row + 2), 1);
            if (dialog.table.getSelectedRowCount() > 1) {
                commandParameter = dialog.getXPath();
            }
        }
        String commandData = "";

        ScriptStep step = ScenarioUpdater.createStepWithTag(encodingAttachedToCommand, commandParameter, 0,
                commandData);
        ScenarioUpdater.getInstance().addStep(step);
        ScenarioUpdater.getInstance().save();
    }
}
