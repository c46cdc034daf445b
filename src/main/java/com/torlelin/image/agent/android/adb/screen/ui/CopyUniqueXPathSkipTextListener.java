/*
 * Copies to the system clipboard a locator made of "xpath", the dialog's assign operator and
 * XPathUtils.generateXPath for the node. generateXPath is called with true as its first flag,
 * where CopyUniqueXPathListener passes false.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Copies the unique XPath of the selected node, ignoring text, to the clipboard */
final class CopyUniqueXPathSkipTextListener implements ActionListener {

	private UiNode node;

	CopyUniqueXPathSkipTextListener(final TreePopupListener popupListener,
			UiNode hierarchyObject) {
		node = hierarchyObject;
	}

	public final void actionPerformed(ActionEvent e) {
		String copiedText = "xpath"
				+ PropertiesDialog.xpathAssignOperator
				+ XPathUtils.generateXPath(this.node, true, true);
		// The selection is also the clipboard owner, so nothing is notified when another copy
		// replaces it.
		StringSelection stringSelection = new StringSelection(copiedText);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, stringSelection);
	}
}
