/*
 * Forwards selection in the dialog's tree to the data. A UiNode user object is selected in the
 * snapshot, and a ViewNode one is selected in the dump when a dump exists. Events are dropped
 * while dialog.suppressSelection is true. An empty selection or any other user object does
 * nothing.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.tree.UiNode;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

final class TreeSelectionHandler implements TreeSelectionListener {

    private PropertiesDialog dialog;

    TreeSelectionHandler(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void valueChanged(final TreeSelectionEvent e) {
        if (dialog.suppressSelection) {
            return;
        }
        final Object node;
        if ((node = dialog.tree.getLastSelectedPathComponent()) != null) {
            if (node instanceof DefaultMutableTreeNode) {
                final DefaultMutableTreeNode tn;
                if ((tn = (DefaultMutableTreeNode) node).getUserObject() instanceof UiNode) {
                    final UiNode n = (UiNode) tn.getUserObject();
                    dialog.snapshot.select(n);
                } else if (tn.getUserObject() instanceof ViewNode && dialog.dump != null) {
                    dialog.dump.setSelected((ViewNode) tn.getUserObject());
                }
            }
        }
    }
}
