/*
 * An undoable insertion of a blank row at a fixed index into the manager's step table model. Redo
 * inserts at that index and undo removes that single row. Each direction calls the base edit
 * first.
 */
package com.torlelin.image.undo;

import com.torlelin.image.report.ManualReportManager;
import com.torlelin.image.report.ReportTableModel;

public final class AddRowEdit extends BaseEdit {
	/**
	 * Used unchanged in both directions, so rows before it must be as they were when the edit was
	 * made.
	 */
	private final int index;

	public AddRowEdit(int index) {
		this.index = index;
	}

	public final void redo() {
		super.redo();

		((ReportTableModel) ManualReportManager.getInstance().view.content.stepTable.getModel())
				.insertRow(this.index);
	}

	public final void undo() {
		super.undo();

		((ReportTableModel) ManualReportManager.getInstance().view.content.stepTable.getModel())
				.removeRows(this.index, this.index);
	}

	public final String getPresentationName() {
		return "Add blank row at " + this.index;
	}
}
