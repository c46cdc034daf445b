/*
 * Keeps one change to a row's description so it can be reversed and replayed. Redo writes the new
 * text and undo writes the old text into the same row of the current editor's table model, each
 * after the base class step.
 */
package com.torlelin.image.undo;

import com.torlelin.image.editor.model.AppContext;
import com.torlelin.image.editor.model.RowTableModel;
import com.torlelin.image.editor.model.TestRow;

public class EditDescriptionEdit extends BaseEdit
{
	private static final long serialVersionUID = 4780156282246641526L;
	private final String oldDescription;
	private final String newDescription;
	private final int rowIndex;

	public EditDescriptionEdit(String oldDescription, String newDescription, int rowIndex)
	{
		// Null texts become empty strings, so setDescription never receives null and the
		// presentation name never shows "null".
		this.oldDescription = oldDescription == null ? "" : oldDescription;
		this.newDescription = newDescription == null ? "" : newDescription;
		this.rowIndex = rowIndex;
	}

	@Override
	public void redo()
	{
		super.redo();
		((TestRow) ((RowTableModel) AppContext.getInstance().getCurrentEditor().getPanel().getTable().getModel())
				.getRowsData().get(rowIndex)).setDescription(newDescription, true);
	}

	@Override
	public void undo()
	{
		super.undo();

		((TestRow) ((RowTableModel) AppContext.getInstance().getCurrentEditor().getPanel().getTable().getModel())
				.getRowsData().get(rowIndex)).setDescription(oldDescription, true);
	}

	@Override
	public String getPresentationName()
	{
		return "Edit description to " + newDescription + " at " + rowIndex;
	}

}
