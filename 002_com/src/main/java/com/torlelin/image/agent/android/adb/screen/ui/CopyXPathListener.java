package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Copy object xpath to clipboard
 * 
 */
final class CopyXPathListener implements ActionListener {

	/**
	 * Access to the device, childs and control
	 */
	private ScreenImagePanel panel;
	
	CopyXPathListener(ScreenImagePanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (panel.extractionHandler != null) {
			UiNode lastSelectedNode = panel.extractionHandler.getSelectedNode();
			if (lastSelectedNode == null) {
				return;
			}
			// Clipboard text is "xpath", the assign operator, then the generated xpath with the
			// second argument false. The selection also serves as its own clipboard owner.
			String xpath = "xpath" + PropertiesDialog.xpathAssignOperator + XPathUtils.generateXPath(lastSelectedNode, false, true);
			StringSelection selection = new StringSelection(xpath);
			Clipboard cp = Toolkit.getDefaultToolkit().getSystemClipboard();
			cp.setContents(selection, selection);
		}
	}
}
