package imagestudio.app.ui.common.appmanager.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Runs the button's action on a left click while the button is enabled.
 */
public class ButtonMouseListener extends MouseAdapter {
	private final JButton button;
	private final Runnable action;

	public ButtonMouseListener(JButton button, Runnable action) {
		this.button = button;
		this.action = action;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (button.isEnabled() && e.getButton() == MouseEvent.BUTTON1) {
			action.run();
		}
	}
}
