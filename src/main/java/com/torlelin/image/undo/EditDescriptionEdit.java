/*
 * An undoable change to one step's description, identified by row index. Redo writes the new text
 * and undo the old one, both through the step table model, after the base edit's call.
 */
package com.torlelin.image.undo;

import com.torlelin.image.report.ManualReportManager;
import com.torlelin.image.report.ReportTableModel;

public final class EditDescriptionEdit extends BaseEdit {
	private final String oldDescription;
	private final String newDescription;
	private final int rowIndex;

	public EditDescriptionEdit(String oldDescription, String newDescription,
			int rowIndex) {
		// Null descriptions are stored as empty strings, so updateDescription never receives null.
		this.oldDescription = (oldDescription == null ? "" : oldDescription);
		this.newDescription = (newDescription == null ? "" : newDescription);
		this.rowIndex = rowIndex;
	}

	public final void redo() {
		super.redo();
		ReportTableModel model = (ReportTableModel) (ManualReportManager
				.getInstance().view.content.stepTable.getModel());
		// The step is looked up by index on every redo or undo, so the row must still be at that
		// position.
		model.entries.get(this.rowIndex).updateDescription(
				this.newDescription, true);
	}

	public final void undo() {
		super.undo();
		ReportTableModel model = (ReportTableModel) (ManualReportManager
				.getInstance().view.content.stepTable.getModel());
		model.entries.get(this.rowIndex).updateDescription(this.oldDescription,
				true);
	}

	public final String getPresentationName() {
		// The presentation name shows the new text, or an empty string when it was null.
		return "Edit description to " + this.newDescription + " at "
				+ this.rowIndex;
	}
}
