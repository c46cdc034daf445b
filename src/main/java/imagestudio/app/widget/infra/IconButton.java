package imagestudio.app.widget.infra;

import javax.swing.Icon;
import javax.swing.JButton;

/** A tool bar button that shows only its icon: no border and no keyboard focus. */
public class IconButton extends JButton {

	private static final long serialVersionUID = 1L;

	public IconButton() {
		this(null);
	}

	public IconButton(Icon icon) {
		super(icon);
		setBorderPainted(false);
		setFocusable(false);
	}
}
