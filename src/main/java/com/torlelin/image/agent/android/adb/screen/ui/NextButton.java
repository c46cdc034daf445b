/*
 * Button that keeps its dialog and, on each click, has NextButtonListener call
 * refreshLater(false).
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JButton;

final class NextButton extends JButton {

    final PropertiesDialog dialog;

    NextButton(PropertiesDialog parent, String text) {
        super(text);
        this.dialog = parent;
        addActionListener(new NextButtonListener(this));
    }
}
