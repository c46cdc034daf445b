/*
 * Copies the properties dialog's current XPath command value to the system clipboard after
 * recording the action with the tracker.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyXPathListener implements ActionListener {
	final PropertiesDialog propertiesDialog;

	CopyXPathListener(PropertiesDialog propertiesDialog) {
		this.propertiesDialog = propertiesDialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		ActionTracker.externalActionPerformed("Copy XPath", this);
		String value = this.propertiesDialog.getXpathCommandValue();
		final StringSelection stringSelection = new StringSelection(value);
		// StringSelection also serves as its own clipboard owner, so nothing here needs to react
		// when another program takes over the clipboard.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
	}
}
