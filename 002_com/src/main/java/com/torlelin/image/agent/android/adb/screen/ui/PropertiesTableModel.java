package com.torlelin.image.agent.android.adb.screen.ui;

import java.util.Collection;

import javax.swing.table.AbstractTableModel;

import com.torlelin.image.tree.NodeAttribute;

/**
 * Table model listing the attributes of the selected element.
 * A row index below -1 is read as -(index + 2) and returns the stored value without the bounds correction.
 */
final class PropertiesTableModel extends AbstractTableModel {
	
	/**
	 * The dialog's selectedElement is read again on every call, so the table follows the current
	 * selection once it fires a data change.
	 */
	private PropertiesDialog dialog;
	
	PropertiesTableModel(PropertiesDialog propertiesDialog) {
    	dialog = propertiesDialog;
	}

	@Override
	public final String getColumnName(int column) {
    	
		if (column == 0) {
    		return "Property";
    	} 
		else {
    		return "Value";
    	}
    	
	}

	@Override
	public final int getRowCount() {
		// No selection, or an ignored element, gives an empty table.
		if (dialog.selectedElement == null || dialog.selectedElement.isIgnored()) {
    		return 0;
    	}
		
		return dialog.selectedElement.getAttributes().size();
    }

	@Override
	public final int getColumnCount() {
		return 2;
    }

	@Override
	public final Object getValueAt(int rowIndex, int columnIndex) {
		
		if (dialog.selectedElement == null) return null;
		
		int index = rowIndex;
		// Negative indices map back to rows, for example -2 reads row 0 and -5 reads row 3.
		if (rowIndex < -1) {
			index = -(rowIndex + 2);
		}
		
		Collection values = dialog.selectedElement.getAttributes().values();
		// Rows follow the iteration order of the attribute map's values, rebuilt as an array on
		// each call.
		NodeAttribute[] attributes = (NodeAttribute[]) values.toArray(new NodeAttribute[values.size()]);
		NodeAttribute att = attributes[index];
		String value = att.value;
		
        // For x, y, width and height, the cell shows the element bounds when the stored value,
        // truncated to int, differs. For example, stored "10.7" becomes 10, and with bounds.x of
        // 12 the cell shows "12". A non-numeric value here throws NumberFormatException.
        if (rowIndex >= 0 && att.type.equals("x") && (int)Double.parseDouble(value) != dialog.selectedElement.getBounds().x) {
        	value = String.valueOf(dialog.selectedElement.getBounds().x);
        } else if (rowIndex >= 0 && att.type.equals("y") && (int)Double.parseDouble(value) != dialog.selectedElement.getBounds().y) {
        	value = String.valueOf(dialog.selectedElement.getBounds().y);
         } else if (rowIndex >= 0 && att.type.equals("width") && (int)Double.parseDouble(value) != dialog.selectedElement.getBounds().width) {
        	value = String.valueOf(dialog.selectedElement.getBounds().width);
          } else if (rowIndex >= 0 && att.type.equals("height") && (int)Double.parseDouble(value) != dialog.selectedElement.getBounds().height) {
        	value = String.valueOf(dialog.selectedElement.getBounds().height);
          }
        
		if (columnIndex == 0) {
    		return att.type;
    	} else {
    		return value;
    	}
	}

}
