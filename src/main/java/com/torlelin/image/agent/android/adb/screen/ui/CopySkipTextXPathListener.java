/*
 * Copies a unique XPath that skips the node's text to the clipboard. It is built from the tree
 * popup dialog's prefix plus the XPath service capture, with the first flag set to true. In simple
 * view, the simple-view attributes are appended when the node matches them.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopySkipTextXPathListener implements ActionListener {

	final com.torlelin.device.dump.ViewNode element;
	final TreePopupListener panel;

	CopySkipTextXPathListener(TreePopupListener elementmenubuilder, com.torlelin.device.dump.ViewNode viewnode) {
		panel = elementmenubuilder;
		element = viewnode;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Copy Unique XPath (skip text)", this);
		// A first flag of true is what separates this listener from the plain unique-XPath one,
		// which passes false.
		String xpath = panel.dialog.getPrefix() + com.torlelin.image.xpath.XPathService.getInstance().captureText(element, true, true);
		if (panel.dialog.isSimpleViewSelected())
			if (com.torlelin.image.xpath.XPathBuilder.matchesProperties(element, PropertiesDialog.SIMPLE_VIEW_XPATH_ATTRIBUTES))
				xpath = com.torlelin.image.xpath.XPathBuilder.addAttributes(xpath, PropertiesDialog.SIMPLE_VIEW_XPATH_ATTRIBUTES);
		final StringSelection stringSelection = new StringSelection(xpath);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
	}
}
