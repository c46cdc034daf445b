/*
 * Swing table model that shows the dialog's current node as rows of property name and value. It
 * reads _node on every call, so the table reflects whichever node the dialog holds at paint time.
 * Rows follow the order of getPropertiesMatching(ALL), and getRowCount walks the same sequence.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpAttribute;

import javax.swing.table.AbstractTableModel;

class PropertiesTableModel extends AbstractTableModel {
	final PropertiesDialog propertiesDialog;

	PropertiesTableModel(PropertiesDialog propertiesDialog) {
		super();
		this.propertiesDialog = propertiesDialog;
	}

	@Override
	public String getColumnName(int index) {
		return index == 0 ? "Property" : "Value";
	}

	@Override
	public Object getValueAt(int indexRow, int indexColumn) {
		if (propertiesDialog._node == null)
			return null;
		DumpAttribute result = null;
		String finalResult = null;

		int i = 0;
		int realIndexRow = indexRow;
		// rows below -1 encode a request for the raw, unadjusted value of row -(indexRow + 2)
		if (indexRow < -1) {
			// Example: row 2 is requested as -(2 + 2) = -4; adding 2 gives -2 and negating gives
			// 2, so the attribute at index 2 is returned with its stored value.
			realIndexRow = indexRow + 2;
			realIndexRow = -realIndexRow;
		}
		for (DumpAttribute dumpAttribute : propertiesDialog._node.getPropertiesMatching(com.torlelin.device.dump.NameFilter.ALL))
			if (i++ == realIndexRow) {
				result = dumpAttribute;
				finalResult = result.getValue();
				break;
			}

		// For normal rows, an x, y, width or height value that differs from the node's bounds once
		// truncated to int is replaced by the bounds value. For example, stored x "10.7" truncates
		// to 10, and a bounds x of 12 makes the cell show "12".
		if (indexRow > -1)
			if (result.getType().equals("x") && (int) Double.parseDouble(finalResult) != propertiesDialog._node.getBounds().x)
				finalResult = String.valueOf(propertiesDialog._node.getBounds().x);
			else if (result.getType().equals("y") && (int) Double.parseDouble(finalResult) != propertiesDialog._node.getBounds().y)
				finalResult = String.valueOf(propertiesDialog._node.getBounds().y);
			else if (result.getType().equals("width") && (int) Double.parseDouble(finalResult) != propertiesDialog._node.getBounds().width)
				finalResult = String.valueOf(propertiesDialog._node.getBounds().width);
			else if (result.getType().equals("height") && (int) Double.parseDouble(finalResult) != propertiesDialog._node.getBounds().height)
				finalResult = String.valueOf(propertiesDialog._node.getBounds().height);

		// Column 0 shows the attribute's type; every other column shows the value.
		return indexColumn == 0 ? result.getType() : finalResult;
	}

	@Override
	public int getRowCount() {
		// A node marked as ignored produces an empty table even though it still has properties.
		if (propertiesDialog._node == null || propertiesDialog._node.isIgnored())
			return 0;
		int i = 0;
		for (DumpAttribute dumpAttribute : propertiesDialog._node.getPropertiesMatching(com.torlelin.device.dump.NameFilter.ALL))
			i++;
		return i;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}
}
