/*
 * Shows report steps in a table backed by its own ReportTableModel: a fixed 30-pixel centered
 * first column, a wide description column and, from the third column on, one column per device. It
 * wires mouse listeners for cell dragging and a popup menu, and a listener for model changes.
 * Delete and Ctrl+A are bound to the shared delete-rows and add-row-above actions. Tooltips show
 * the full description or, for a device cell, the prepare and execute exceptions recorded for a
 * command event.
 */
package com.torlelin.image.report;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.analyzer.ActionStatus;

import imagestudio.app.ui.theme.colors.Palette;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class StepTable extends imagestudio.app.widget.infra.BaseTable {
	Logger _log = Logger.getLogger(StepTable.class);
	AnalyzedImage selectedImage = null;
	// steps column settings:
	int defaultColumnWidth = 110;
	/**
	 * Indexed by column: column 0 is fixed at 30 pixels, and column 1 may grow from 200 up to
	 * 10000.
	 */
	int [] maxColumnWidths = new int[]{30, 10000, defaultColumnWidth};
	private int [] preferredColumnWidths = new int[]{30, 200, defaultColumnWidth};
	int [] minColumnWidths = new int[]{30, 200, defaultColumnWidth};
	boolean [] resizableColumns = new boolean[]{false, true, false};	
	StepTable self;
	ReportTableModel model;
	JPopupMenu popupMenu;
	JMenuItem removeMenuItem;
	JMenuItem editMenuItem;
	JMenuItem copyMenuItem;
	
	public StepTable() {
		super();
		
		self = this;
		self.setRowHeight(48);
		self.setBackground(Palette.TABLE_BACKGROUND);
		
		this.model = new ReportTableModel();		
		setModel(model);
		this.self.getTableHeader().setReorderingAllowed(false);	
		
		TableColumnModel tm = this.self.getColumnModel();
		// The width and resize settings are applied to the first two columns only.
		for (int i = 0; i <= 1; i++) {
			tm.getColumn(i).setPreferredWidth(preferredColumnWidths[i]);					
			tm.getColumn(i).setMaxWidth(maxColumnWidths[i]);
			tm.getColumn(i).setMinWidth(minColumnWidths[i]);
			tm.getColumn(i).setResizable(resizableColumns[i]);
		}
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(JLabel.CENTER);
		tm.getColumn(0).setCellRenderer(centerRenderer);
		
		final CellDragHandler handler = new CellDragHandler(self);
		this.self.addMouseListener(handler);
		this.self.addMouseMotionListener(handler);
		
		addMouseListener(new TablePopupListener(self));
		
		model.addTableModelListener(new TableChangeListener(self));
		
		// These bindings go into the table's default input map, so Delete and Ctrl+A act only
		// while the table has focus.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		self.getInputMap().put(stroke, DeleteRowsAction.getInstance().actionName);
	    self.getActionMap().put(DeleteRowsAction.getInstance().actionName, DeleteRowsAction.getInstance());      
	    
	    KeyStroke addRowAboveStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK);
		self.getInputMap().put(addRowAboveStroke, AddRowAboveAction.getInstance().actionName);
	    self.getActionMap().put(AddRowAboveAction.getInstance().actionName, AddRowAboveAction.getInstance());      	    
	}
	
	@Override
	public String getToolTipText(MouseEvent event) {
		int row = self.rowAtPoint(event.getPoint());
		int column = self.columnAtPoint(event.getPoint());
		// Column 0, points outside any row, and the last row fall back to the default tooltip.
		if (column <= 0 || row < 0 || row == this.self.getRowCount() - 1) {
			return super.getToolTipText(event);
		} else if (column == 1) {
			return (String) self.getValueAt(row, column);
		} else {
			AbstractDevice abstractDevice = null;
			int index = 0;
			ReportTableModel tabModel = this.model;
			Set<AbstractDevice> devicesKeySet = tabModel.devices;
			// Walks the model's device set under its lock to pick the device at position column
			// minus 2; for example, column 3 gives the second device in iteration order.
			synchronized (devicesKeySet) {
				for (AbstractDevice device : devicesKeySet) {
					if (index == column - 2) {
						abstractDevice = device;
					}
					index++;
				}
			}
			if (this.model.entries.get(row).devices == null) {
				return null;
			}
			// The cell's image is looked up in the row's map by that device's serial number.
			AnalyzedImage img = this.model.entries.get(row).devices.get(abstractDevice.getDeviceInfo().getSerialNumber());
			if (img == null) {
				return null;
			}
			// Only command events get a tooltip. It is built as HTML with one paragraph for each
			// recorded prepare or execute exception; with neither recorded it is just <html>.
			if (img instanceof AnalyzedCommandEvent) {
				AnalyzedCommandEvent cmdImg = (AnalyzedCommandEvent) img;
				String tooltip = "<html>";
				if (cmdImg.analyzer.results.containsKey(ActionStatus.PREPARE_EXCEPTION)) {
					Exception object = (Exception) cmdImg.analyzer.results.get(ActionStatus.PREPARE_EXCEPTION);
					tooltip += "<p><b>On prepare time: </b>" + object.getClass().getSimpleName() + ": " + object.getMessage();
				}
				if (cmdImg.analyzer.results.containsKey(ActionStatus.EXECUTION_EXCEPTION)) {
					Exception object = (Exception) cmdImg.analyzer.results.get(ActionStatus.EXECUTION_EXCEPTION);
					tooltip += "<p><b>On execute time: </b>" + object.getClass().getSimpleName() + ": " + object.getMessage();
				}
				return tooltip;	
			} else {
				return null;
			}
		}
	}

}
