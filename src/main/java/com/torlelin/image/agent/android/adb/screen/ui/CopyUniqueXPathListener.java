/*
 * Puts an XPath for the clicked tree node on the system clipboard. The UiNode constructor keeps
 * only the node and yields an "xpath" locator built by XPathUtils. The ViewNode constructor keeps
 * the popup listener and the element; its locator starts with the dialog's prefix and may gain the
 * simple-view attributes.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.xpath.XPathBuilder;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.image.tree.XPathUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Copies the unique XPath of the selected node to the clipboard */
final class CopyUniqueXPathListener implements ActionListener {

	private UiNode node;
	private ViewNode element;
	private TreePopupListener popup;

	CopyUniqueXPathListener(final TreePopupListener popupListener,
			UiNode hierarchyObject) {
		node = hierarchyObject;
	}

	/** For a node of a dump; in the simple view the simple-view conditions that it meets are added. */
	CopyUniqueXPathListener(final TreePopupListener popupListener, ViewNode element) {
		this.popup = popupListener;
		this.element = element;
	}

	public final void actionPerformed(ActionEvent e) {
		// A dump element takes precedence; the node path runs only when the ViewNode constructor
		// was not used.
		if (element != null) {
			String xpath = popup.dialog.getPrefix() + XPathService.getInstance().captureText(element, false, true);
			if (popup.dialog.isSimpleViewSelected()
					&& XPathBuilder.matchesProperties(element, PropertiesDialog.SIMPLE_VIEW_XPATH_ATTRIBUTES)) {
				xpath = XPathBuilder.addAttributes(xpath, PropertiesDialog.SIMPLE_VIEW_XPATH_ATTRIBUTES);
			}
			StringSelection selection = new StringSelection(xpath);
			// StringSelection serves as both the contents and the clipboard owner.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
			return;
		}
		// The flags passed here differ from the skip-text listener only in the first one, which is
		// false here.
		String copiedText = "xpath"
				+ PropertiesDialog.xpathAssignOperator
				+ XPathUtils.generateXPath(this.node, false, true);
		StringSelection stringSelection = new StringSelection(copiedText);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, stringSelection);
	}

}
