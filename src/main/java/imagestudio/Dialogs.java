package imagestudio;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

/** The studio's message and question boxes, over the window that has the focus. */
public final class Dialogs {

	private Dialogs() {
	}

	private static Component owner() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	/** Asks a question; optionType and the answer are JOptionPane's. */
	public static int confirm(String message, String title, int optionType) {
		return JOptionPane.showConfirmDialog(owner(), message, title, optionType);
	}
}
