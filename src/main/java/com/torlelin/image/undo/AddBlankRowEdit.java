/*
 * Reverses and replays inserting one blank row: redo adds it at the stored index in the current
 * editor's table model, and undo deletes the one row at that index.
 */
package com.torlelin.image.undo;

import com.torlelin.image.editor.model.AppContext;
import com.torlelin.image.editor.model.RowTableModel;

public class AddBlankRowEdit extends BaseEdit
{
	private static final long serialVersionUID = 4780156282246641526L;
	private final int index;

	public AddBlankRowEdit(int index)
	{
		this.index = index;
	}

	@Override
	public void redo()
	{

		super.redo();
		((RowTableModel) AppContext.getInstance().getCurrentEditor().getPanel().getTable().getModel())
				.addBlankRow(index, false);
	}

	@Override
	public void undo()
	{
		super.undo();
		((RowTableModel) AppContext.getInstance().getCurrentEditor().getPanel().getTable().getModel())
				.deleteRows(index, index);
	}

	@Override
	public String getPresentationName()
	{
		return "Add blank row at " + index;
	}

}
