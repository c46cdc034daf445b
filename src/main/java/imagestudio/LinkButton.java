package imagestudio;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JButton;

/** A button drawn as a link: blue text, no border or background, a hand cursor. */
public class LinkButton extends JButton {

	private static final long serialVersionUID = 1L;

	public LinkButton() {
		setForeground(Color.BLUE);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void setText(String text) {
		super.setText(text == null ? null : "<html><u>" + text + "</u></html>");
	}
}
