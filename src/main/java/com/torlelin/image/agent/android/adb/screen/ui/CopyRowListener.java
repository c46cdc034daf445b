/*
 * Copies the selected properties row to the clipboard as name, assign operator, then value. It
 * does nothing when no row is selected (row -1).
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.actions.ActionTracker;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyRowListener implements ActionListener {
	final PropertiesDialog propertiesDialog;

	CopyRowListener(PropertiesDialog propertiesDialog) {
		this.propertiesDialog = propertiesDialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("Copy", this);
		int row = this.propertiesDialog.table.getSelectedRow();
		if (row < 0)
			return;
		// The value is fetched with row -(row + 2), which PropertiesTableModel decodes back to
		// row. This copies the raw stored value instead of the bounds-adjusted one shown on
		// screen. For example, row 0 is sent as -2.
		String values = this.propertiesDialog.table.getValueAt(row, 0) + PropertiesDialog.xpathAssignOperator + this.propertiesDialog.table.getValueAt(-(row + 2), 1);
		StringSelection stringSelection = new StringSelection(String.valueOf(values));
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
	}
}
