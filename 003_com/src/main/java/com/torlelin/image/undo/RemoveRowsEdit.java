/*
 * Reverses and replays the removal of several table rows through the shared row table model. Each
 * removed row is paired by position with the index it was removed from.
 */
package com.torlelin.image.undo;

import com.torlelin.image.editor.model.AppContext;
import com.torlelin.image.editor.model.RowTableModel;
import com.torlelin.image.editor.model.TestRow;

import java.util.ArrayList;

public class RemoveRowsEdit extends BaseEdit
{
	private static final long serialVersionUID = 4780156282246641526L;
	private final ArrayList<TestRow> removedRows;
	private final int[] indecis;

	public RemoveRowsEdit(ArrayList<TestRow> removedRows, int[] indecis)
	{
		this.removedRows = removedRows;
		this.indecis = indecis;
	}

	@Override
	public void redo()
	{
		super.redo();
		RowTableModel model = AppContext.getInstance().getRowTableModel();
		// Deletes from the end of the array; with ascending indices such as {2, 5}, row 5 goes
		// first, so index 2 still points at its row.
		for (int i = indecis.length - 1; i > -1; i--)
		{
			model.deleteRows(indecis[i], indecis[i]);
		}
	}

	@Override
	public void undo()
	{
		super.undo();
		RowTableModel model = AppContext.getInstance().getRowTableModel();
		// Reinserts in array order, so with ascending indices each row lands at its old index once
		// the rows before it are back.
		for (int i = 0; i < indecis.length; i++)
		{
			model.addRow(removedRows.get(i), indecis[i]);
		}
	}

	@Override
	public String getPresentationName()
	{
		return "Remove " + removedRows.size() + " rows";
	}

}
