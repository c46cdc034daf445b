package imagestudio;

import java.awt.Window;

public class BaseProgressDialog extends ProgressDialogBase {

	private static final long serialVersionUID = 1L;

	/** Whether the cancel button may be pressed; off keeps the dialog up until its work disposes it. */
	public boolean cancelEnabled = true;

	public BaseProgressDialog(Window owner, boolean modal) {
		super(owner, modal);
	}
}
