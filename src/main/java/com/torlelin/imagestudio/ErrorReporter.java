package com.torlelin.imagestudio;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Tells of errors that the code caught and does not hand on: always logged, and shown in an error
 * box where there is a screen. The box is shown later on the UI thread, so the caller never waits.
 */
public class ErrorReporter {
	private static final Logger log = Logger.getLogger(ErrorReporter.class);

	private static final ErrorReporter instance = new ErrorReporter();

	public static ErrorReporter getInstance() {
		return instance;
	}

	public void report(Throwable t) {
		log.error("Unexpected error", t);
		show(String.valueOf(t.getMessage() != null ? t.getMessage() : t), "Error");
	}

	public void reportError(Throwable t) {
		report(t);
	}

	public void reportError(String message, String title) {
		log.error(title + ": " + message);
		show(message, title);
	}

	private static void show(String message, String title) {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE));
	}
}
