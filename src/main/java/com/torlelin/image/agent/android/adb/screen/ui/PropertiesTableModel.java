/*
 * Serves the two-column property and value table from one of two sources. When the dialog holds a
 * dump it reads the selected dump node, otherwise the selected tree element. Both row count and
 * cell reads check dialog.dump on every call, so the source follows the dialog's current state.
 * For x, y, width and height rows, the stored value is replaced by the current bounds when their
 * integer parts differ. Encoded negative rows skip that replacement.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Rectangle;
import java.util.Collection;

import javax.swing.table.AbstractTableModel;

import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.NameFilter;

/**
 * Table model listing the attributes of the selected element.
 * A row index below -1 is read as -(index + 2) and returns the stored value without the bounds correction.
 */
final class PropertiesTableModel extends AbstractTableModel {
	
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
		// A present dump takes priority over selectedElement.
		if (dialog.dump != null) {
			return getNodeRowCount();
		}
		// No element, or an ignored one, gives an empty table.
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
		
		if (dialog.dump != null) {
			return getNodeValueAt(rowIndex, columnIndex);
		}
		if (dialog.selectedElement == null) return null;
		
		int index = rowIndex;
		// Decodes rows below -1, so -2 maps to row 0 and -5 to row 3; rows 0 and up are used as
		// they are.
		if (rowIndex < -1) {
			index = -(rowIndex + 2);
		}
		
		Collection values = dialog.selectedElement.getAttributes().values();
		// Row order is the iteration order of the attribute map's values, copied into a fresh
		// array on each call.
		NodeAttribute[] attributes = (NodeAttribute[]) values.toArray(new NodeAttribute[values.size()]);
		NodeAttribute att = attributes[index];
		String value = att.value;
		
        // Example: a stored x of "120.7" parses to 120. If bounds.x is 118 the cell shows "118";
        // if it is 120 the stored "120.7" is shown unchanged. Values of these four types must
        // parse as doubles.
        if (rowIndex >= 0 && att.type.equals("x") && (int)Double.parseDouble(value) != dialog.selectedElement.getBounds().x) {
        	value = String.valueOf(dialog.selectedElement.getBounds().x);
        } else if (rowIndex >= 0 && att.type.equals("y") && (int)Double.parseDouble(value) != dialog.selectedElement.getBounds().y) {
        	value = String.valueOf(dialog.selectedElement.getBounds().y);
         } else if (rowIndex >= 0 && att.type.equals("width") && (int)Double.parseDouble(value) != dialog.selectedElement.getBounds().width) {
        	value = String.valueOf(dialog.selectedElement.getBounds().width);
          } else if (rowIndex >= 0 && att.type.equals("height") && (int)Double.parseDouble(value) != dialog.selectedElement.getBounds().height) {
        	value = String.valueOf(dialog.selectedElement.getBounds().height);
          }
        
		// Column 0 shows the attribute type as the property name; any other column index returns
		// the value.
		if (columnIndex == 0) {
    		return att.type;
    	} else {
    		return value;
    	}
	}

	/**
	 * The rows of a dump dialog: the selected node's properties, in the node's order.
	 */
	private int getNodeRowCount() {
		if (dialog.selectedNode == null || dialog.selectedNode.isIgnored()) {
			return 0;
		}
		int count = 0;
		// Rows are counted by walking the node's properties with NameFilter.ALL, the same sequence
		// getNodeValueAt walks.
		for (DumpAttribute attribute : dialog.selectedNode.getPropertiesMatching(NameFilter.ALL)) {
			count++;
		}
		return count;
	}

	/**
	 * getValueAt for a dump node, with the same negative row encoding and bounds rule.
	 */
	private Object getNodeValueAt(int rowIndex, int columnIndex) {
		if (dialog.selectedNode == null) {
			return null;
		}
		// Same encoding as getValueAt: -2 maps to row 0 and -5 to row 3.
		int index = rowIndex < -1 ? -(rowIndex + 2) : rowIndex;
		DumpAttribute att = null;
		int i = 0;
		// Linear walk, so reading row n visits n + 1 properties.
		for (DumpAttribute attribute : dialog.selectedNode.getPropertiesMatching(NameFilter.ALL)) {
			if (i++ == index) {
				att = attribute;
				break;
			}
		}
		String value = att.getValue();
		Rectangle bounds = dialog.selectedNode.getBounds();
		// Same bounds rule as for tree elements; bounds are read once per call.
		if (rowIndex >= 0 && att.getType().equals("x") && (int) Double.parseDouble(value) != bounds.x) {
			value = String.valueOf(bounds.x);
		} else if (rowIndex >= 0 && att.getType().equals("y") && (int) Double.parseDouble(value) != bounds.y) {
			value = String.valueOf(bounds.y);
		} else if (rowIndex >= 0 && att.getType().equals("width") && (int) Double.parseDouble(value) != bounds.width) {
			value = String.valueOf(bounds.width);
		} else if (rowIndex >= 0 && att.getType().equals("height") && (int) Double.parseDouble(value) != bounds.height) {
			value = String.valueOf(bounds.height);
		}
		return columnIndex == 0 ? att.getType() : value;
	}
}
