/*
 * Copies XPath locators to the clipboard from one of two sources, chosen by which constructor
 * built the listener. Built with a properties dialog, it joins the selected table rows into one
 * predicate and also writes the result into the dialog's xpath field. Built with a panel, it
 * copies the XPath of the node selected in the extraction handler. Each instance sets only one of
 * panel and dialog, so the other stays null.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.HybridWebElement;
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
 * From the properties dialog: builds one XPath matching every selected row, with column 0 as the
 * attribute name and column 1 as its value. It copies the result to the system clipboard and puts
 * it into the xpath field.
 */
final class CopyXPathListener implements ActionListener {

	/**
	 * Access to the device, childs and control
	 */
	private ScreenImagePanel panel;

    private PropertiesDialog dialog;
	
	CopyXPathListener(ScreenImagePanel panel) {
		this.panel = panel;
	}

    CopyXPathListener(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The dialog check must come first, because a dialog-built listener has a null panel and
		// would fail at the panel access below.
		if (dialog != null) {
			copyRowsXPath();
			return;
		}
		if (panel.extractionHandler != null) {
			UiNode lastSelectedNode = panel.extractionHandler.getSelected();
			if (lastSelectedNode == null) {
				return;
			}
			// The first flag is false, unlike the full-path copy, which passes true.
			String xpath = "xpath" + PropertiesDialog.xpathAssignOperator + XPathUtils.generateXPath(lastSelectedNode, false, true);
			StringSelection selection = new StringSelection(xpath);
			Clipboard cp = Toolkit.getDefaultToolkit().getSystemClipboard();
			cp.setContents(selection, selection);
		}
	}

    private void copyRowsXPath() {
        final int[] selectedRows;
        // With no selected rows there is nothing to build.
        if ((selectedRows = this.dialog.table.getSelectedRows()) == null || selectedRows.length == 0) {
            return;
        }
        final int selectedRow;
        if ((selectedRow = this.dialog.table.getSelectedRow()) < 0) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("xpath").append(PropertiesDialog.xpathAssignOperator).append("//*[");
        for (int i = 0; i < selectedRows.length; ++i) {
            if (i != 0) {
                sb.append(" and ");
            }
            final String cellValue;
            // Column 1 holds the value, which passes through the iframe helper and then the concat
            // helper before it is appended after column 0's name.
            final String removeIframe = HybridWebElement.removeIframe(cellValue = this.dialog.table.getValueAt(selectedRows[i], 1).toString());
            final String generateConcatForXPath = ImageStudioHelpers.generateConcatForXPath(removeIframe);
            sb.append("@").append(this.dialog.table.getValueAt(selectedRows[i], 0)).append("=").append(generateConcatForXPath);
        }
        sb.append("]");
        final String string = sb.toString();
        final StringSelection contents = new StringSelection(string);
        final Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        systemClipboard.setContents(contents, contents);
        final String text;
        // A non-empty field is extended rather than replaced, so one prefix stays at its start.
        if ((text = this.dialog.xpathField.getText()) != null && text.length() > 0) {
            // appending to an existing expression: drop the locator type prefix
            String s = string;
            if (string.startsWith("xpath" + PropertiesDialog.xpathAssignOperator)) {
                s = s.substring(("xpath" + PropertiesDialog.xpathAssignOperator).length());
            }
            this.dialog.xpathField.setText(text + s);
        }
        else {
            // An empty or null field takes the whole expression with its prefix.
            this.dialog.xpathField.setText(string);
        }
    }
}
