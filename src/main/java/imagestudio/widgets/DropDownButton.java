package imagestudio.widgets;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A button with an arrow beside it: a click on the button runs actionListener, a click on the arrow
 * opens the menu that fillMenu gives.
 */
public class DropDownButton extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Run when the button itself (not its arrow) is clicked. */
	public ActionListener actionListener;

	private final JButton mainButton;
	private final JButton arrowButton = new BasicArrowButton(BasicArrowButton.SOUTH);

	public DropDownButton(Icon icon) {
		super(new BorderLayout());
		setOpaque(false);
		mainButton = new JButton(icon);
		mainButton.setBorderPainted(false);
		mainButton.setFocusable(false);
		arrowButton.setFocusable(false);
		mainButton.addActionListener(this::buttonClicked);
		arrowButton.addActionListener(e -> showMenu());
		add(mainButton, BorderLayout.CENTER);
		add(arrowButton, BorderLayout.EAST);
	}

	private void buttonClicked(ActionEvent e) {
		if (actionListener != null) {
			actionListener.actionPerformed(e);
		}
	}

	private void showMenu() {
		JPopupMenu menu = new JPopupMenu();
		fillMenu(menu);
		if (menu.getComponentCount() > 0) {
			menu.show(this, 0, getHeight());
		}
	}

	/** Adds the entries of the arrow's menu; the plain drop-down button has none. */
	protected void fillMenu(JPopupMenu menu) {
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mainButton.setEnabled(enabled);
		arrowButton.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		mainButton.setToolTipText(text);
	}
}
