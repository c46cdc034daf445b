package imagestudio.app.widget.infra;

import java.awt.event.ActionListener;

import javax.swing.Icon;

/**
 * A tool bar button: an icon button that may also show its text.
 */
public class ToolbarButton extends IconButton {

	private static final long serialVersionUID = 1L;

	public ToolbarButton() {
		super();
	}

	/**
	 * @param action called when the button is pressed, or null
	 * @param showText whether the text is shown beside the icon; otherwise it is only the tooltip
	 */
	public static ToolbarButton create(String text, Icon icon, ActionListener action, boolean showText) {
		ToolbarButton button = new ToolbarButton();
		button.setIcon(icon);
		if (showText) {
			button.setText(text);
		}
		button.setToolTipText(text);
		if (action != null) {
			button.addActionListener(action);
		}
		return button;
	}
}
