package imagestudio.panels;

import javax.swing.JPanel;

/** A panel that shows information about what its owner displays; refresh() redraws it after a change. */
public class InfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public void refresh() {
		revalidate();
		repaint();
	}
}
