/*
 * Opens the XPath Feature help topic through DeviceSelection on any click on the attached
 * component; the event details and the dialog reference are not used.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.imagestudio.model.DeviceSelection;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class XPathHelpListener extends MouseAdapter {
    final PropertiesDialog dialog;

    XPathHelpListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        DeviceSelection.getInstance()
           .openHelp("XPath Feature");
    }
}
