package imagestudio;

import java.awt.Window;

public class ProgressDialogBase extends ProgressBase {

	private static final long serialVersionUID = 1L;

	public ProgressDialogBase(Window owner, boolean modal) {
		super(owner, modal);
	}
}
