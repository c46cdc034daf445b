/*
 * Records a "Show AssistiveTouch Dump" event with ActionTracker, then asks the menu to run its
 * AssistiveTouch dump.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AssistiveTouchDumpListener implements ActionListener {
    final AndroidScreenMenu menu;

    AssistiveTouchDumpListener(AndroidScreenMenu cm) {
        menu = cm;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        ActionTracker.externalActionPerformed("Show AssistiveTouch Dump", this);
        menu.assistiveTouchDump();
    }
}
