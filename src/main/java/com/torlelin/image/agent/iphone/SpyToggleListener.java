/*
 * Toggles the object spy. Selecting it disables the device buttons, flags a pending refresh,
 * queues a modal progress dialog on the event thread and starts a SpyThread. Deselecting stops the
 * spy through the window.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.ProgressDialog;
import imagestudio.ProgressDialogBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class SpyToggleListener implements ActionListener
{
	final IPhoneScreenWindow owner;
	
	SpyToggleListener(final IPhoneScreenWindow owner)
	{
		this.owner = owner;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		if (owner.spyButton.isSelected()) {
			owner.homeButton.setEnabled(false);
			owner.closeKeyboardButton.setEnabled(false);
			owner.rotateButton.setEnabled(false);
			owner.screenPanel.pendingRefresh = true;
			final ProgressDialog dialog = new ProgressDialog(owner, true, true);
			dialog.setTitle("Process Screen");
			dialog.setIndeterminate(true);
			((ProgressDialogBase) dialog).autoDispose = false;
			SwingUtilities.invokeLater(new ProgressDialogThread(this, "Process Screen", dialog));
			
			final SpyThread thread = new SpyThread(this, dialog);
			thread.start();
		}
		else {
			owner.stopObjectSpy();
			owner.screenPanel.pendingRefresh = false;
		}
	}
}
