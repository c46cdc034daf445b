/*
 * A screen menu action that records its name with ActionTracker and then has the menu switch its
 * dump mode.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NonInstrumentedDumpListener implements ActionListener {
    final AndroidScreenMenu menu;

    NonInstrumentedDumpListener(AndroidScreenMenu cm) {
        menu = cm;
    }

    /**
     * Switches to the non-instrumented dump by calling toggleDump with false.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Tracking runs before the switch, so the action is logged even if toggleDump throws.
        ActionTracker.externalActionPerformed("Non-Instrumented-Dump", this);
        menu.toggleDump(false);
    }
}
