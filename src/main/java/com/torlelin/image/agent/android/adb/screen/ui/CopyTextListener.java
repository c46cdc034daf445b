/*
 * Copies the dialog's XPath, as given by getXPathWithoutIframe, to the system clipboard when the
 * action fires.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CopyTextListener implements ActionListener {

	private PropertiesDialog dialog;
	
	CopyTextListener(PropertiesDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		String selectedText = dialog.getXPathWithoutIframe();
		StringSelection selection = new StringSelection(selectedText);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// The same StringSelection is both the clipboard contents and their owner.
		clipboard.setContents(selection, selection);;
	}
}
