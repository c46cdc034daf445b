package imagestudio;

import javax.swing.JPanel;

/** The studio's main panel, the one the main window holds; the studio's dialogs are placed over it. */
public class MainPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static MainPanel instance;

	public static synchronized MainPanel getInstance() {
		if (instance == null) {
			instance = new MainPanel();
		}
		return instance;
	}
}
