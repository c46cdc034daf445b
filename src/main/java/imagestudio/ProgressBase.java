package imagestudio;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Base window of the studio's progress dialogs: holds the switches that callers set before the
 * dialog is shown.
 */
public class ProgressBase extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Whether the user may cancel the work from the dialog. */
	public boolean cancelable = true;

	/** Whether the dialog disposes itself once the progress reaches the end of its range. */
	public boolean autoDispose = true;

	public ProgressBase(Window owner, boolean modal) {
		super(owner, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
	}
}
