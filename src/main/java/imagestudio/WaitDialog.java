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

	public WaitDialog(Component owner) {
		super(owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner), false, false);
		setTitle("Please wait");
		setIndeterminate(true);
		SwingUtilities.invokeLater(() -> setVisible(true));
	}
}
