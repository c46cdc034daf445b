package imagestudio;

import java.awt.Window;

/**
 * The progress of one web view dump, shown over the device window that asked for it.
 */
public class DumpProgressDialog extends ProgressDialog {

	private static final long serialVersionUID = 1L;

	public DumpProgressDialog(Window owner) {
		super(owner, false, true);
		setTitle("Dump web view");
		setIndeterminate(true);
	}
}
