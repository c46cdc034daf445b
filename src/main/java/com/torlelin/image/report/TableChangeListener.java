/*
 * On every change to the step table's model, enables the manual report actions when the model has
 * more than one row and disables them otherwise.
 */
package com.torlelin.image.report;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class TableChangeListener implements TableModelListener {
	private StepTable owner;

	TableChangeListener(StepTable table) {
		this.owner = table;
	}

	public final void tableChanged(TableModelEvent event) {
		if (this.owner.model.getRowCount() > 1) {
			ManualReportManager.getInstance().setActionsEnabled(true);
		} else {
			ManualReportManager.getInstance().setActionsEnabled(false);
		}
	}
}
