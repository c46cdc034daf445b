package imagestudio;

import java.awt.Component;

/** Shows the progress of a task that runs for a panel in a wait dialog over the panel's window. */
public class ProgressDialogHandler extends WaitDialog {

	private static final long serialVersionUID = 1L;

	public ProgressDialogHandler(Component panel) {
		super(panel);
	}
}
