package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.HybridWebElement;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Builds one XPath matching every selected row, with column 0 as the attribute name and column 1
 * as its value. It copies the result to the system clipboard and puts it into the xpath field.
 */
final class CopyXPathListener implements ActionListener
{
    private PropertiesDialog dialog;
    
    CopyXPathListener(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
        final int[] selectedRows;
        if ((selectedRows = this.dialog.table.getSelectedRows()) == null || selectedRows.length == 0) {
            return;
        }
        final int selectedRow;
        if ((selectedRow = this.dialog.table.getSelectedRow()) < 0) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("xpath").append(PropertiesDialog.locatorSeparator).append("//*[");
        for (int i = 0; i < selectedRows.length; ++i) {
            if (i != 0) {
                sb.append(" and ");
            }
            final String escapedValue2;
            // The iframe part is removed from the value before it is quoted for XPath.
            final String removeIframe = HybridWebElement.removeIframe(escapedValue2 = this.dialog.table.getValueAt(selectedRows[i], 1).toString());
            final String generateConcatForXPath = ImageStudioHelpers.generateConcatForXPath(removeIframe);
            sb.append("@").append((Object)this.dialog.table.getValueAt(selectedRows[i], 0)).append("=").append(generateConcatForXPath);
        }
        sb.append("]");
        final String string = sb.toString();
        final StringSelection contents = new StringSelection(string);
        final Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection also acts as its own clipboard owner.
        systemClipboard.setContents(contents, contents);
        final String text;
        if ((text = this.dialog.xpathField.getText()) != null && text.length() > 0) {
            // appending to an existing expression: drop the locator type prefix
            String s = string;
            if (string.startsWith("xpath" + PropertiesDialog.locatorSeparator)) {
                s = s.substring(("xpath" + PropertiesDialog.locatorSeparator).length());
            }
            this.dialog.xpathField.setText(text + s);
        }
        else {
            this.dialog.xpathField.setText(string);
        }
    }
}
