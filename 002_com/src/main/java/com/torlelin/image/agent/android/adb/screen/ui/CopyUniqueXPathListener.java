package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Copies the unique XPath of the selected node to the clipboard */
final class CopyUniqueXPathListener implements ActionListener {

	private UiNode node;

	CopyUniqueXPathListener(final TreePopupListener popupListener,
			UiNode hierarchyObject) {
		node = hierarchyObject;
	}

	public final void actionPerformed(ActionEvent e) {
		// The text is "xpath", then the dialog's assign operator, then the path. The first
		// generateXPath argument is false here and true in the skip-text variant.
		String copiedText = "xpath"
				+ PropertiesDialog.xpathAssignOperator
				+ XPathUtils.generateXPath(this.node, false, true);
		StringSelection stringSelection = new StringSelection(copiedText);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// The selection also serves as its own clipboard owner. Any previous clipboard contents
		// are replaced.
		clipboard.setContents(stringSelection, stringSelection);
	}

}
