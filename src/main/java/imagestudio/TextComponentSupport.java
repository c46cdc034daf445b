package imagestudio;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/** Gives text fields the cut, copy, paste and select-all menu on a right click. */
public final class TextComponentSupport {

	private TextComponentSupport() {
	}

	public static void install(JTextComponent[] components) {
		for (JTextComponent component : components) {
			component.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					showMenu(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					showMenu(e);
				}

				private void showMenu(MouseEvent e) {
					if (e.isPopupTrigger()) {
						createMenu(component).show(component, e.getX(), e.getY());
					}
				}
			});
		}
	}

	private static JPopupMenu createMenu(JTextComponent component) {
		boolean editable = component.isEditable() && component.isEnabled();
		boolean selected = component.getSelectionStart() != component.getSelectionEnd();
		JPopupMenu menu = new JPopupMenu();
		JMenuItem cut = menu.add("Cut");
		cut.setEnabled(editable && selected);
		cut.addActionListener(e -> component.cut());
		JMenuItem copy = menu.add("Copy");
		copy.setEnabled(selected);
		copy.addActionListener(e -> component.copy());
		JMenuItem paste = menu.add("Paste");
		paste.setEnabled(editable);
		paste.addActionListener(e -> component.paste());
		menu.addSeparator();
		menu.add("Select All").addActionListener(e -> component.selectAll());
		return menu;
	}
}
