/*
 * Reacts to selection changes in the dialog's tree by passing the selected ViewNode to the
 * dialog's dump through setNextSibling. Every event is ignored while the dialog's
 * disableSelectionListener flag is true.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.ViewNode;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

class TreeSelectionHandler implements TreeSelectionListener {
    final PropertiesDialog dialog;

    TreeSelectionHandler(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        if (this.dialog.disableSelectionListener) {
            return;
        }

        Object node = this.dialog.tree.getLastSelectedPathComponent();

        if (node != null &&
            node instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode selectednode = (DefaultMutableTreeNode) node;

            // Tree nodes that hold any other kind of user object are ignored.
            if (selectednode
               .getUserObject() instanceof ViewNode) {
                ViewNode node1 = (ViewNode) selectednode
                   .getUserObject();
                this.dialog.dump.setNextSibling(node1);
            }
        }
    }
}
