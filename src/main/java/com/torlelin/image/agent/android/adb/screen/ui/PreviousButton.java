/*
 * Button that keeps its dialog and, on each click, has PreviousButtonListener call
 * refreshLater(true).
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JButton;

final class PreviousButton extends JButton {

    final PropertiesDialog dialog;

    PreviousButton(PropertiesDialog parent, String text) {
        super(text);
        this.dialog = parent;
        addActionListener(new PreviousButtonListener(this));
    }
}
