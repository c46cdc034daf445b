package imagestudio;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * The base of the studio's dialogs, with the borders that its windows and input fields share.
 */
public class BaseDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The border around the studio's undecorated windows. */
	public static final Border windowBorder = BorderFactory.createLineBorder(borderColor(), 1);

	/** The border around the studio's input fields. */
	public static final Border fieldBorder = BorderFactory.createLineBorder(borderColor(), 1);

	/** Whether the dialog is centred over its owner each time it is shown. */
	public boolean autoCenter = true;

	public BaseDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && autoCenter) {
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(visible);
	}

	private static Color borderColor() {
		Color color = UIManager.getColor("Separator.foreground");
		return color != null ? color : Color.GRAY;
	}
}
