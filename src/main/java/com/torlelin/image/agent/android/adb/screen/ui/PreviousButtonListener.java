/*
 * Passes true to refreshLater, the value ResultNavigationUpdater treats as a step back that wraps
 * to the last result.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PreviousButtonListener implements ActionListener {

    private PreviousButton button;
    PreviousButtonListener(PreviousButton button) {
        this.button = button;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        button.dialog.refreshLater(true);
    }
}
