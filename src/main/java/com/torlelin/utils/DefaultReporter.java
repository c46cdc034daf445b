package com.torlelin.utils;

/**
 * Shows the messages in dialogs (logged only, and questions answered no, without a screen).
 */
public class DefaultReporter implements Reporter {
	@Override
	public void info(String message, String title) {
		Dialogs.showMessage(message, title);
	}

	@Override
	public void debug(String message, String title) {
		Dialogs.showWarning(message, title);
	}

	@Override
	public void reportError(String message, String title) {
		Dialogs.reportError(message, title);
	}

	@Override
	public boolean check(String question, String title) {
		return Dialogs.confirm(question, title);
	}
}
