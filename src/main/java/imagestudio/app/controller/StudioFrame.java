package imagestudio.app.controller;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * The studio's main window: its views stand as tabs, among them the scene view.
 */
public class StudioFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/** The title of the scene view's tab. */
	public static final String SCENE_TAB = "Scene";

	protected final JTabbedPane tabs = new JTabbedPane();

	public StudioFrame(String title) {
		super(title);
		getContentPane().add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Lays the window out again and repaints it, so it shows the current state.
	 */
	public void refreshView() {
		getRootPane().revalidate();
		getRootPane().repaint();
	}

	/**
	 * Brings the scene view to the front; nothing changes while there is no scene tab.
	 */
	public void setSceneTabActive() {
		int index = tabs.indexOfTab(SCENE_TAB);
		if (index >= 0) {
			tabs.setSelectedIndex(index);
		}
	}
}
