/*
 * OK handler for ConfigDialog: it marks the dialog confirmed before disposing it, so callers see
 * true.
 */
package com.torlelin.image.agent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmListener implements ActionListener
{
    private ConfigDialog dialog;
    
    ConfirmListener(final ConfigDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
	public final void actionPerformed(final ActionEvent e) {
        this.dialog.setConfirmed(true);
        this.dialog.dispose();
    }
}
