/*
 * Copies an XPath for the node selected in the menu's screen view to the system clipboard. The
 * menu's prefix goes in front, and when the properties dialog is in simple view the simple-view
 * attributes are added.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.xpath.XPathBuilder;
import com.torlelin.image.xpath.XPathService;

import imagestudio.actions.ActionTracker;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyXPathListener2 implements ActionListener {
    final AndroidScreenMenu menu;

    CopyXPathListener2(AndroidScreenMenu cm) {
        menu = cm;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        ActionTracker.externalActionPerformed("Copy Unique XPath (skip text)", this);
        String updateString = null;
        // With no screen view or no selection, nothing is copied and the clipboard is left
        // unchanged.
        if (menu.screenView != null) {
            ViewNode selectedVe = menu.screenView.getSelected();
            if (selectedVe == null) {
                return;
            }
            updateString = menu.getPrefix() + XPathService.getInstance().captureText(selectedVe, true, true);
            // The device window's dialog is cast to PropertiesDialog; any other dialog type would
            // throw here.
            if (((PropertiesDialog) menu.device.getDeviceWindow().getDialog()).isSimpleViewSelected()) {
                updateString = XPathBuilder.addAttributes(updateString, PropertiesDialog.SIMPLE_VIEW_XPATH_ATTRIBUTES);
            }
            StringSelection selection = new StringSelection(updateString);
            // The same StringSelection serves as both the contents and the clipboard owner.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        }
    }
}
