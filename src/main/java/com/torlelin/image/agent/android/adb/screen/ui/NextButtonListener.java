/*
 * Passes false to refreshLater, which is the value ResultNavigationUpdater treats as a step
 * forward that wraps to the first result.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NextButtonListener implements ActionListener {

    private NextButton button;
    NextButtonListener(NextButton button) {
        this.button = button;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        button.dialog.refreshLater(false);
    }
}
