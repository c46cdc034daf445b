package com.torlelin.utils;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.log4j.Logger;

import com.torlelin.image.ToastLength;

/**
 * Messages, questions and notices to the user. With a screen they are Swing dialogs; without one
 * (the headless agent) messages are logged and questions get the safe answer: no, cancel, no password.
 */
public class Dialogs {
	private static final Logger log = Logger.getLogger(Dialogs.class);

	private static final Dialogs instance = new Dialogs();

	public static Dialogs getInstance() {
		return instance;
	}

	private static boolean headless() {
		return GraphicsEnvironment.isHeadless();
	}

	private static <T> T onUiThread(Supplier<T> task) {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.get();
		}
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> result.set(task.get()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			log.error("Dialog failed", e.getCause());
		}
		return result.get();
	}

	private static void show(String message, String title, int type) {
		if (headless()) {
			if (type == JOptionPane.ERROR_MESSAGE) {
				log.error(title + ": " + message);
			} else if (type == JOptionPane.WARNING_MESSAGE) {
				log.warn(title + ": " + message);
			} else {
				log.info(title + ": " + message);
			}
			return;
		}
		onUiThread(() -> {
			JOptionPane.showMessageDialog(null, message, title, type);
			return null;
		});
	}

	public static void showMessage(String message, String title) {
		show(message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showMessage(String message) {
		showMessage(message, "");
	}

	/**
	 * A notice from a part of the program (source): an error is shown as an error dialog, other
	 * levels as a notice that closes by itself.
	 */
	public static void showMessage(String source, String message, LogLevel level) {
		if (level == LogLevel.Error) {
			showError(message, source);
		} else {
			getInstance().showToast(message, ToastLength.LENGTH_LONG);
		}
	}

	public static void showWarning(String message, String title) {
		show(message, title, JOptionPane.WARNING_MESSAGE);
	}

	public static void showError(String message, String title) {
		show(message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void showError(String message) {
		showError(message, "Error");
	}

	public static void reportError(String message, String title) {
		showError(message, title);
	}

	/**
	 * A yes/no question; true for yes. Without a screen the answer is no.
	 */
	public static boolean confirm(String message, String title) {
		if (headless()) {
			log.info(title + ": " + message + " (no screen to ask on: answered no)");
			return false;
		}
		Integer answer = onUiThread(() -> JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION));
		return answer != null && answer == JOptionPane.YES_OPTION;
	}

	/**
	 * A retry/cancel question; true for retry. Without a screen the answer is cancel.
	 */
	public static boolean confirmRetry(String message, String title) {
		if (headless()) {
			log.info(title + ": " + message + " (no screen to ask on: not retried)");
			return false;
		}
		Object[] options = { "Retry", "Cancel" };
		Integer answer = onUiThread(() -> JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.ERROR_MESSAGE, null, options, options[0]));
		return answer != null && answer == 0;
	}

	/**
	 * Asks for a password, showing the given error (if any) above the field. Null when cancelled or
	 * when there is no screen to ask on.
	 */
	public static String promptPassword(String error, String title, boolean mask) {
		if (headless()) {
			log.info(title + ": a password is needed but there is no screen to ask on");
			return null;
		}
		return onUiThread(() -> {
			javax.swing.JTextField field = mask ? new JPasswordField(20) : new javax.swing.JTextField(20);
			Object[] content = error == null ? new Object[] { "Password:", field } : new Object[] { error, "Password:", field };
			int answer = JOptionPane.showConfirmDialog(null, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (answer != JOptionPane.OK_OPTION) {
				return null;
			}
			return field instanceof JPasswordField ? new String(((JPasswordField) field).getPassword()) : field.getText();
		});
	}

	/**
	 * Shows the licence details; launchSuccess tells whether the program could start with them.
	 */
	public static void showLicenseInfo(boolean launchSuccess, String licenseInfo) {
		String message = (launchSuccess ? "" : "The application could not start with this license.\n") + licenseInfo;
		show(message, "License", launchSuccess ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * A notice that closes by itself after the given length and does not wait for the user.
	 */
	public void showToast(String message, ToastLength length) {
		log.info(message);
		if (headless()) {
			return;
		}
		SwingUtilities.invokeLater(() -> {
			JDialog dialog = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE).createDialog("");
			dialog.setModal(false);
			Timer timer = new Timer(length.getMillis(), e -> dialog.dispose());
			timer.setRepeats(false);
			timer.start();
			dialog.setVisible(true);
		});
	}

	public void showNotification(String message, ToastLength length) {
		showToast(message, length);
	}

	/**
	 * Opens the device's window: the device opens itself (isReady) through the screen port that
	 * its device type registered.
	 */
	public void openDeviceWindow(Object device) throws Exception {
		((com.torlelin.device.Device) device).isReady();
	}
}
