package imagestudio;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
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

	/** The padding around a dialog's content. */
	public static final Border contentBorder = BorderFactory.createEmptyBorder(8, 8, 8, 8);

	/** The border of a titled part (panel) of a dialog. */
	public static final Border panelBorder = BorderFactory.createLineBorder(borderColor(), 1);

	/** The padding above a dialog's row of buttons. */
	public static final Border buttonBarBorder = BorderFactory.createEmptyBorder(8, 0, 0, 0);

	/** No border at all (for scroll panes inside a bordered panel). */
	public static final Border noBorder = BorderFactory.createEmptyBorder();

	/** The background of a dialog's panels and tables. */
	protected Color background = panelBackground();

	/** The background that the studio's dialogs give their panels. */
	public static final Color panelBackground = panelBackground();

	/** Whether the dialog is centred over its owner each time it is shown. */
	public boolean autoCenter = true;

	/** The dialog's OK button; each dialog places it and gives it its action. */
	protected final JButton okButton = new JButton("OK");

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

	private static Color panelBackground() {
		Color color = UIManager.getColor("Panel.background");
		return color != null ? color : Color.WHITE;
	}

	private static Color borderColor() {
		Color color = UIManager.getColor("Separator.foreground");
		return color != null ? color : Color.GRAY;
	}
}
