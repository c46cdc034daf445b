/*
 * Copies the selected properties row to the system clipboard as the property name, the assignment
 * operator and the stored value.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CopyPropertyListener implements ActionListener {
	
	private PropertiesDialog dialog;
	
	CopyPropertyListener(PropertiesDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		int selectedRow = dialog.table.getSelectedRow();
		// Row -1 means nothing is selected, so nothing is copied. For row 3 the value is read at
		// row -5; a model decoding indexes below -1 as -(index + 2), as PropertiesTableModel does,
		// maps that back to row 3.
		if (selectedRow < 0) return;
		
		// The negative row index asks the model for the raw stored value
        String text = dialog.table.getValueAt(selectedRow, 0) + PropertiesDialog.xpathAssignOperator + dialog.table.getValueAt(-(selectedRow + 2), 1);
        
        StringSelection selection = new StringSelection(text);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(selection, selection);;		
	}
}
