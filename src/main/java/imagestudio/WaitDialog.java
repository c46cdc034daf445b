package imagestudio;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * A "please wait" dialog over a window while a task runs: shown at once, without a cancel button
 * and without blocking the caller; the task disposes it.
 */
public class WaitDialog extends ProgressDialog {

	private static final long serialVersionUID = 1L;

	private volatile boolean finished = false;

	public WaitDialog(Component owner) {
		super(owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner), false, false);
		setTitle("Please wait");
		setIndeterminate(true);
		SwingUtilities.invokeLater(() -> {
			if (!finished) {
				setVisible(true);
			}
		});
	}

	/** The task disposes the dialog when it ends, maybe before the dialog was shown. */
	@Override
	public void dispose() {
		finished = true;
		super.dispose();
	}
}
