/*
 * Forwards a hardkey press to the panel's recorder as its keyCode.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HardkeyActionListener implements ActionListener {
    String key;
    int keyCode;
    String label = null;
    final AndroidScreenPanel panel;

    public HardkeyActionListener(AndroidScreenPanel panel, String key, int keyCode, String label) {
        this.panel = panel;
        this.key = key;
        this.keyCode = keyCode;
        this.label = label;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Presses are ignored while the panel has no injector, so nothing is recorded while it is
        // disconnected.
        if (panel.injector == null) {
            return;
        }
        // Without a recorder, the press has no effect here.
        if (panel.getRecorder() != null) {
            panel.getRecorder().onKeyEvent(keyCode, null);
        }
    }
}
