/*
 * Opens the JavaScript console from the screen menu. The action is first recorded with
 * ActionTracker, then the triggering event, the menu's device and any selected web element go to
 * the shared JavascriptConsoleAction instance.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.ViewNode;

import imagestudio.actions.ActionTracker;
import imagestudio.actions.JavascriptConsoleAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JavascriptConsoleListener implements ActionListener {
    final AndroidScreenMenu menu;

    JavascriptConsoleListener(AndroidScreenMenu cm) {
        menu = cm;
    }

    /**
     * The console opens even with no selection. A node is passed only when the selection is a
     * WebElementNode, otherwise null.
     */
    @Override
    public void actionPerformed(ActionEvent arg0) {
        ActionTracker.externalActionPerformed("Open Javascript Console", this);
        WebElementNode selectedNode = null;
        ViewNode selectedVe = null;
        if (menu.screenView != null) {
            selectedVe = menu.screenView.getSelected();
            // instanceof is already false for null, so a view with nothing selected, or with a
            // non-web node selected, leaves selectedNode null.
            if (selectedVe != null && (selectedVe instanceof WebElementNode)) {
                selectedNode = (WebElementNode) selectedVe;
            }
        }
        JavascriptConsoleAction.getInstance().act(arg0, menu.device, selectedNode);
    }
}
