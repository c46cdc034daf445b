/*
 * Flips ConfigDialog between its basic and advanced views when the advanced button is pressed,
 * using the dialog's showingAdvanced flag as shared state. Going back to basic goes through
 * showBasicConfig. Going to advanced sets the flag and button text here and shows every row except
 * host.
 */
package com.torlelin.image.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AdvancedToggleListener implements ActionListener
{
    private ConfigDialog dialog;
    
    AdvancedToggleListener(final ConfigDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
	public final void actionPerformed(final ActionEvent e) {
        // showBasicConfig clears showingAdvanced itself, so each press flips the state.
        if (this.dialog.showingAdvanced) {
            this.dialog.showBasicConfig();
        }
        else {
            // Advanced view: the host fields stay hidden.
            this.dialog.showingAdvanced = true;
            this.dialog.advancedButton.setText("Show Basic Configuration");
            this.dialog.deviceLabel.setVisible(true);
            this.dialog.deviceCombo.setVisible(true);
            this.dialog.baseDirLabel.setVisible(true);
            this.dialog.baseDirField.setVisible(true);
            this.dialog.hostLabel.setVisible(false);
            this.dialog.hostField.setVisible(false);
            this.dialog.portLabel.setVisible(true);
            this.dialog.portField.setVisible(true);
            this.dialog.findAgentPortLabel.setVisible(true);
            this.dialog.findAgentPortCheck.setVisible(true);
            this.dialog.idleTimeLabel.setVisible(true);
            this.dialog.idleTimeField.setVisible(true);
            this.dialog.reportsDirLabel.setVisible(true);
            this.dialog.reportsDirField.setVisible(true);
            this.dialog.testNameLabel.setVisible(true);
            this.dialog.testNameField.setVisible(true);
        }
        // Repacks so the dialog is resized for the rows whose visibility just changed.
        this.dialog.pack();
    }
}
