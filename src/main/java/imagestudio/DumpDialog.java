package imagestudio;

import java.awt.Component;

/** The wait dialog shown over a device window while its web views are dumped. */
public class DumpDialog extends WaitDialog {

	private static final long serialVersionUID = 1L;

	public DumpDialog(Component window) {
		super(window);
		setTitle("Reading the web page");
	}
}
