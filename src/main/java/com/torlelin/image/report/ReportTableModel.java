/*
 * Table model for the manual report. Each row is a ReportStep: column 0 holds its number, column 1
 * its editable description, and each further column one device's thumbnail for that step. Steps
 * map device serials to analyzed images. updateDevices keeps the ordered device set in line with
 * those serials, and refreshColumns rebuilds the step table's columns when the set changes. A
 * trailing blank, read-only row follows the last step, and every fire method also refreshes the
 * overlay titles.
 */
package com.torlelin.image.report;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceListener2;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.multiplier.Role;
import com.torlelin.image.multiplier.RollManager;
import com.torlelin.image.undo.EditDescriptionEdit;

import imagestudio.actions.IconLoader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class ReportTableModel extends AbstractTableModel implements DeviceListener2 {
	/**
	 * Steps in display order; a row index is a list index, while each step's id is a separate
	 * command id resolved by findRowByCommandId.
	 */
	public ArrayList<ReportStep> entries;
	private static String[] COLUMN_NAMES = new String[]{"#", "Description"};
	/**
	 * Devices that have a column, in insertion order; loops lock the set because a synchronized
	 * wrapper needs that for iteration.
	 */
	Set<AbstractDevice> devices;

	private static Logger _log = Logger.getLogger(ReportTableModel.class);

	public ReportTableModel() {
		devices = Collections.synchronizedSet(new LinkedHashSet<AbstractDevice>());
		entries = new ArrayList<ReportStep>();
		DeviceRegistry.getInstance().addListener(this);
	}

	/**
	 * Serials are looked up first in the live registry and then among the report's deviceSessions,
	 * so a device no longer registered keeps its column.
	 */
	public void updateDevices(ReportStep step, boolean add) {
		if (step.devices == null) {
			return;
		}

		if (add) {
			for (String serial : step.devices.keySet()) {
				AbstractDevice device = DeviceRegistry.getInstance().findDevice(serial);
				if (device == null) {
					device = ManualReportManager.getInstance().deviceSessions.get(serial);
				}
				// Each new device rebuilds the columns at once, so a step with three unseen
				// serials causes three rebuilds.
				if (serial != null && !devices.contains(device)) {
					devices.add(device);
					refreshColumns();
				}
			}
		} else {
			for (String serial : step.devices.keySet()) {
				AbstractDevice device = DeviceRegistry.getInstance().findDevice(serial);
				if (device == null) {
					device = ManualReportManager.getInstance().deviceSessions.get(serial);
				}
				// keep the device column while another step still refers to it
				boolean present = false;
				// Skips the step being removed, which is still in entries, and stops at the first
				// other step that holds this serial.
				for (ReportStep other : entries) {
					if (other != null && other.devices != null && other != step && device != null) {
						if (other.devices.keySet().contains(device.getDeviceInfo().getSerialNumber())) {
							present = true;
						}
					}
					if (present) {
						break;
					}
				}
				if (!present) {
					devices.remove(device);
				}
			}
		}
	}

	private void refreshColumns() {
		StepTable table = ManualReportManager.getInstance().view.content.stepTable;
		// Read before the structure change, since the table recreates its columns then and this
		// width would be lost.
		int descriptionWidth = table.getColumnModel().getColumn(1).getWidth();
		fireTableStructureChanged();
		table.getTableHeader().setReorderingAllowed(false);
		TableColumnModel columnModel = table.getColumnModel();
		int i = 0;
		// Columns 0 and 1 use entries 0 and 1 of the table's width arrays; the loop leaves i at 2
		// for the device columns, which all use entry 2.
		for (i = 0; i <= 1; i++) {
			columnModel.getColumn(i).setPreferredWidth(table.minColumnWidths[i]);
			columnModel.getColumn(i).setMaxWidth(table.maxColumnWidths[i]);
			columnModel.getColumn(i).setMinWidth(table.minColumnWidths[i]);
			columnModel.getColumn(i).setResizable(table.resizableColumns[i]);
		}
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(JLabel.CENTER);
		columnModel.getColumn(0).setCellRenderer(renderer);
		columnModel.getColumn(1).setWidth(descriptionWidth);
		for (; i < getColumnCount(); i++) {
			columnModel.getColumn(i).setPreferredWidth(table.minColumnWidths[2]);
			columnModel.getColumn(i).setMaxWidth(table.maxColumnWidths[2]);
			columnModel.getColumn(i).setMinWidth(table.minColumnWidths[2]);
			columnModel.getColumn(i).setResizable(table.resizableColumns[2]);
		}
		fireTableDataChanged();
	}

	/**
	 * Only the edited row's overlays are refreshed; the other fire overrides below refresh every
	 * row.
	 */
	@Override
	public void fireTableCellUpdated(int row, int column) {
		super.fireTableCellUpdated(row, column);
		refreshRowDialogs(row);
	}

	@Override
	public void fireTableChanged(TableModelEvent e) {
		super.fireTableChanged(e);
		refreshAllRows();
	}

	@Override
	public void fireTableDataChanged() {
		super.fireTableDataChanged();
		refreshAllRows();
	}

	@Override
	public void fireTableRowsDeleted(int firstRow, int lastRow) {
		super.fireTableRowsDeleted(firstRow, lastRow);
		refreshAllRows();
	}

	@Override
	public void fireTableRowsInserted(int firstRow, int lastRow) {
		super.fireTableRowsInserted(firstRow, lastRow);
		refreshAllRows();
	}

	@Override
	public void fireTableRowsUpdated(int firstRow, int lastRow) {
		super.fireTableRowsUpdated(firstRow, lastRow);
		refreshAllRows();
	}

	@Override
	public void fireTableStructureChanged() {
		super.fireTableStructureChanged();
		refreshAllRows();
	}

	private void refreshAllRows() {
		for (int i = 0; i < entries.size(); i++) {
			refreshRowDialogs(i);
		}
	}

	/**
	 * Sets each visible overlay's title to its current value; errors, such as the trailing blank
	 * row having no entry, are ignored.
	 */
	private void refreshRowDialogs(int row) {
		try {
			ReportStep r = entries.get(row);
			for (AnalyzedImage analyzedImage : r.devices.values()) {
				try {
					if (analyzedImage.getOverlay() != null && analyzedImage.getOverlay().isVisible()) {
						analyzedImage.getOverlay().setTitle(analyzedImage.getOverlay().getTitle());
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	public final void insertRow(int row) {
		entries.add(row, new ReportStep(-1));
		this.fireTableRowsInserted(row, row);
	}

	public final void removeRows(int start, int end) {
		// Works from end to start so that indices not yet visited stay valid; indices past the
		// list are skipped, so removeRows(2, 4) on four entries removes 3, then 2.
		for (int i = end; i >= start; i--) {

			if (i + 1 > entries.size()) {
			} else {
				updateDevices(entries.get(i), false);
				for (AnalyzedImage analyzedImage : entries.get(i).devices.values()) {
					if (analyzedImage != null && analyzedImage.getOverlay() != null) {
						analyzedImage.getOverlay().setVisible(false);
						analyzedImage.getOverlay().dispose();
						analyzedImage.setOverlay(null);
					}
				}
				entries.remove(i);
			}
		}
		refreshColumns();
	}

	public final void clear() {
		StepTable table = ManualReportManager.getInstance().view.content.stepTable;
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		// With no entries this is removeRows(0, -1): no row is touched, but the columns are still
		// rebuilt.
		this.removeRows(0, entries.size() - 1);

		ManualReportManager.getInstance().entryCount = 0;
	}

	public final int findRowByCommandId(int id) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String getColumnName(int column) {
		if (column < 2) {
			return COLUMN_NAMES[column];
		}
		// The device column at index n shows the device at position n - 2 of the set; a column
		// beyond the set yields null.
		int counter = 0;
		synchronized (devices) {
			for (AbstractDevice device : devices) {
				if (counter == column - 2) {
					return device.getDeviceInfo().getName();
				}
				counter++;
			}
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (rowIndex == this.getRowCount() - 1) {
			return false;
		}
		if (columnIndex == 1) {
			return true;
		}
		return false;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		if (column == 1) {
			String oldDescription = entries.get(row).getDescription();
			// The cell is refreshed and an undo edit is created only when updateDescription
			// returns true.
			if (entries.get(row).updateDescription(value.toString(), true)) {
				this.fireTableCellUpdated(row, column);
				new EditDescriptionEdit(oldDescription, value.toString(), row);
			}
		}
	}

	@Override
	public int getColumnCount() {
		return devices.size() + COLUMN_NAMES.length;
	}

	@Override
	public int getRowCount() {
		return entries.size() + 1;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex == 0) {
			return Number.class;
		}
		if (columnIndex == 1) {
			return String.class;
		}
		if (columnIndex > 1) {
			return ImageIcon.class;
		}
		return null;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			if (rowIndex == this.getRowCount() - 1) {
				return null;
			}
			if (columnIndex == 0) {
				return rowIndex + 1;
			}
			if (columnIndex == 1) {
				String description = entries.get(rowIndex).getDescription();
				if (description == null || description.isEmpty()) {
					return "";
				}
				// backspace characters erase the preceding character
				StringBuilder sb = new StringBuilder(description.length());
				for (int i = 0; i < description.length(); i++) {
					if (description.charAt(i) != '\b') {
						sb.append(description.charAt(i));
					} else {
						// A backspace with nothing before it is dropped; for example, a, b,
						// backspace, c shows as ac.
						if (sb.length() > 0) {
							sb.deleteCharAt(sb.length() - 1);
						}
					}
				}
				return sb.toString();
			}
			AbstractDevice device = null;
			int counter = 0;
			synchronized (devices) {
				for (AbstractDevice candidate : devices) {
					if (counter == columnIndex - 2) {
						device = candidate;
					}
					counter++;
				}
			}
			// A column beyond the device set, or a step without images, is logged and shows
			// nothing.
			if (entries.get(rowIndex).devices == null || device == null) {
				_log.error("No data found at row: " + rowIndex + ", column: " + columnIndex);
				return null;
			}
			AnalyzedImage analyzedImage = entries.get(rowIndex).devices.get(device.getDeviceInfo().getSerialNumber());
			if (analyzedImage == null) {
				return null;
			}
			Image thumbnail = analyzedImage.getThumbnailImage();
			if (thumbnail == null) {
				return null;
			}
			Role rollMode = analyzedImage.rollMode;
			// NO_ROLL, or an icon that fails to load, gives the bare thumbnail; other roles get
			// the role icon drawn over it.
			ImageIcon rollIcon = Role.NO_ROLL.equals(rollMode) ? null : IconLoader.loadIcon(RollManager.getRoleIcon(rollMode));
			if (rollIcon == null) {
				return new ImageIcon(thumbnail);
			}
			StepTable table = ManualReportManager.getInstance().view.content.stepTable;
			int tWidth = table.getColumnModel().getColumn(columnIndex).getWidth();
			int tHeight = table.getRowHeight(rowIndex);
			// The thumbnail is centred in a cell-sized image; for example, an 80x40 thumbnail in a
			// 100x60 cell is drawn at (10, 10).
			BufferedImage composite = new BufferedImage(tWidth, tHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = (Graphics2D) composite.getGraphics();
			graphics.drawImage(thumbnail, (tWidth - thumbnail.getWidth(null)) / 2, (tHeight - thumbnail.getHeight(null)) / 2, null);
			graphics.drawImage(rollIcon.getImage(), 0, 0, null);
			graphics.dispose();
			return new ImageIcon(composite);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Uses the same mapping as getValueAt but has no guards: col must be at least 2 and inside the
	 * device set.
	 */
	public final AnalyzedImage getCell(int row, int col) {
		AbstractDevice device = null;
		int counter = 0;
		synchronized (devices) {
			for (AbstractDevice candidate : devices) {
				if (counter == col - 2) {
					device = candidate;
				}
				counter++;
			}
		}
		if (entries.get(row).devices == null) {
			return null;
		}
		return entries.get(row).devices.get(device.getDeviceInfo().getSerialNumber());
	}

	/**
	 * Takes a step id, not a row index; an unknown id gives index -1, and get throws.
	 */
	public final ReportStep getRow(int id) {
		return entries.get(ReportTableModel.this.findRowByCommandId(id));
	}

	public final void setRows(ArrayList<ReportStep> steps) {
		// clear runs on the old entries first and closes their overlays; the given list is then
		// used itself, not copied.
		clear();
		entries = steps;
		int maxId = -1;
		for (ReportStep step : entries) {
			// entryCount ends one past the highest id, so ids 0, 3 and 1 give 4, and an empty list
			// gives 0.
			maxId = maxId > step.id ? maxId : step.id;
			updateDevices(step, true);
		}
		refreshColumns();
		ManualReportManager.getInstance().entryCount = maxId + 1;
	}

	@Override
	public final void onDeviceStatusChanged(AbstractDevice device, DeviceStatus deviceStatus) {
		synchronized (devices) {
			// Swaps the stored instance with the same serial for the new one; removing and
			// re-adding moves that device's column to the end.
			for (AbstractDevice device2 : devices) {
				if (device2.getDeviceInfo().getSerialNumber().equals(device.getDeviceInfo().getSerialNumber())) {
					devices.remove(device2);
					devices.add(device);
					refreshColumns();
					break;
				}
			}
		}
	}

	@Override
	public final void onRefresh() {
		refreshColumns();
	}

	@Override
	public final void onDeviceAdded(AbstractDevice device) {
	}

	@Override
	public final void onDeviceRemoved(AbstractDevice device) {
	}
}
