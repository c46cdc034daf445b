/*
 * Applies the Show Hidden checkbox by recording the action, reloading the dialog's XPath,
 * resetting marks on the dump tree and repainting the screen panel.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.dump.xml.SimpleDumpNode;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowHiddenListener implements ActionListener {
    final PropertiesDialog dialog;

    ShowHiddenListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ActionTracker.externalActionPerformed("Show Hidden", this);
        boolean selected = this.dialog.showHiddenCheckBox
           .isSelected();
        this.dialog.loadXpath();
        // When ticked, marks are cleared over the whole tree; when unticked, only the root node
        // itself is marked, through markNode rather than markTree.
        if (selected) {
            SimpleDumpNode.markTree(this.dialog.dump.getRoot(), false);
        } else {
            SimpleDumpNode.markNode(this.dialog.dump.getRoot(), true);
        }
        this.dialog.repaintPanelScreen();
    }
}
