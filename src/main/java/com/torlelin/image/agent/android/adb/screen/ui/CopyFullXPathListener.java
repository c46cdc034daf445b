/*
 * Copies an XPath locator for the node selected in the panel's extraction handler to the system
 * clipboard, prefixed with "xpath" and the properties dialog's assign operator; without a handler
 * or a selection it does nothing.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Copy full object xpath to clipboard
 * 
 */
final class CopyFullXPathListener implements ActionListener {
	
	/**
	 * Access to the device, childs and control
	 */
	private ScreenImagePanel panel;
	
	CopyFullXPathListener(ScreenImagePanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (panel.extractionHandler != null) {
			UiNode lastSelectedNode = panel.extractionHandler.getSelected();
			if (lastSelectedNode == null) {
				return;
			}
			// Both flags are true here, where the plain copy listener passes false as the first
			// one.
			String xpath = "xpath" + PropertiesDialog.xpathAssignOperator + XPathUtils.generateXPath(lastSelectedNode, true, true);
			StringSelection selection = new StringSelection(xpath);
			Clipboard cp = Toolkit.getDefaultToolkit().getSystemClipboard();
			cp.setContents(selection, selection);
		}
	}
}
