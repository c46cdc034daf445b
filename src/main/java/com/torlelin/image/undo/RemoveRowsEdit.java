/*
 * An undoable removal of several steps, keeping the removed steps and their indexes as parallel
 * lists in ascending order. Redo removes them again one row at a time; undo reinserts each step at
 * its index and fires an insert event.
 */
package com.torlelin.image.undo;

import com.torlelin.image.report.ManualReportManager;
import com.torlelin.image.report.ReportStep;
import com.torlelin.image.report.ReportTableModel;

import java.util.ArrayList;

public final class RemoveRowsEdit extends BaseEdit {
	private final ArrayList<ReportStep> removedSteps;
	private final int[] removedIndexes;

	public RemoveRowsEdit(ArrayList<ReportStep> steps,
			int[] indexes) {
		this.removedSteps = steps;
		this.removedIndexes = indexes;
	}

	public final void redo() {
		super.redo();

		// Removing from the highest index down relies on the indexes being ascending.
		ReportTableModel model = ManualReportManager.getInstance().tableModel;
		// remove from the end so the remaining indexes stay valid
		for (int i = this.removedIndexes.length - 1; i >= 0; i--)
			model.removeRows(this.removedIndexes[i], this.removedIndexes[i]);
	}

	public final void undo() {
		super.undo();

		ReportTableModel model = ManualReportManager.getInstance().tableModel;
		// Reinserting in ascending order restores the positions. For indexes {1, 3}, step 1 goes
		// back first, so index 3 again points past it to the original slot.
		for (int i = 0; i < this.removedIndexes.length; i++) {
			ReportStep step = (ReportStep) this.removedSteps.get(i);
			int idx = this.removedIndexes[i];

			// The step's devices are registered with the model before the row reappears.
			model.updateDevices(step, true);
			model.entries.add(idx, step);
			model.fireTableRowsInserted(idx, idx);
		}
	}

	public final String getPresentationName() {
		return "Remove " + this.removedSteps.size() + " rows";
	}
}
