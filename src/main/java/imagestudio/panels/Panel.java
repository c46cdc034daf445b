package imagestudio.panels;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A panel of the studio's main window, shown under its title.
 */
public class Panel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final String title;

	public Panel(String title) {
		super(new BorderLayout());
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
