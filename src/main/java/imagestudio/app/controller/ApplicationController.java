package imagestudio.app.controller;

import java.awt.Frame;

/**
 * Gives the agent's code the studio's main window and tells it when the application under test
 * changed.
 */
public final class ApplicationController {

	private static final ApplicationController instance = new ApplicationController();

	private ApplicationController() {
	}

	public static ApplicationController getInstance() {
		return instance;
	}

	/**
	 * The studio's main window that is showing, or null when there is none (as when the agent
	 * runs without the studio).
	 */
	public StudioFrame getFrame() {
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof StudioFrame && frame.isShowing()) {
				return (StudioFrame) frame;
			}
		}
		return null;
	}

	/**
	 * The application under test changed: the main window, if any, shows the new state.
	 */
	public void notifyApplicationChanged() {
		StudioFrame frame = getFrame();
		if (frame != null) {
			frame.refreshView();
		}
	}
}
