package imagestudio.panels;

import java.awt.Dialog;

/**
 * Shows a dialog; post it to the event thread.
 */
public final class ShowDialogRunnable implements Runnable {
	private final Dialog dialog;

	public ShowDialogRunnable(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.setVisible(true);
	}
}
