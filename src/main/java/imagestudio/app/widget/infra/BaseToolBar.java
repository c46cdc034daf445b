package imagestudio.app.widget.infra;

import javax.swing.JToolBar;

/** The base of the studio's tool bars: rollover buttons, and no keyboard focus for the bar. */
public class BaseToolBar extends JToolBar {

	private static final long serialVersionUID = 1L;

	public BaseToolBar() {
		setRollover(true);
		setFocusable(false);
	}
}
