/*
 * Handles the show-hidden checkbox. It reads the box state, reruns the XPath filter, then either
 * resets hidden flags across the whole tree (checked) or calls hideSubtree on the root with true
 * (unchecked). The screen panel is then repainted if one exists.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.DeviceUiNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HighlightToggleListener implements ActionListener {

    private PropertiesDialog dialog;
    HighlightToggleListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The state is read before applyXPathFilter runs, and that value picks the branch below.
        final boolean show = dialog.showHiddenCheckBox.isSelected();
        PropertiesDialog.applyXPathFilter(dialog);
        if (show) {
            DeviceUiNode.setHiddenRecursive(dialog.snapshot.getRoot(), false);
        } else {
            DeviceUiNode.hideSubtree(dialog.snapshot.getRoot(), true);
        }
        final ScreenImagePanel panel;
        if ((panel = dialog.device.getAndroidScreen()) != null) {
            panel.repaint();
        }
    }
}
