/*
 * Starts or stops object-spy mode when the spy toggle is clicked. Selecting it shows an
 * indeterminate, non-cancelable progress dialog on the event dispatch thread and starts a
 * DumpWorker that disposes it; unselecting calls the window's stopObjectSpy.
 */
package com.torlelin.image.agent.mirror;

import imagestudio.ProgressBase;
import imagestudio.ProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class SpyToggleListener
implements ActionListener {
	final DeviceWindow window;

	SpyToggleListener(DeviceWindow window) {
		this.window = window;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (window.spyToggle.isSelected()) {
			ProgressDialog progress = new ProgressDialog(window, true, true);
			progress.setTitle("Process Screen");
			progress.setIndeterminate(true);

			((ProgressBase) progress).cancelable = false;
			SwingUtilities.invokeLater(new ProgressDialogThread(this, "Process Screen", progress));
			new DumpWorker(this, progress).start();
		} else {
			window.stopObjectSpy();
		}
	}
}
