/*
 * Cancel handler for ConfigDialog: it records that the dialog was not confirmed and then disposes
 * it.
 */
package com.torlelin.image.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfigCancelListener implements ActionListener
{
    private ConfigDialog dialog;
    
    ConfigCancelListener(final ConfigDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
	public final void actionPerformed(final ActionEvent e) {
        // Set before dispose, so the flag is final by the time the modal dialog closes.
        this.dialog.setConfirmed(false);
        this.dialog.dispose();
    }
}
