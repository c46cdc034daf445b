package com.torlelin.image.report;

import com.torlelin.image.undo.RemoveRowsEdit;

import imagestudio.actions.StudioAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.KeyStroke;

/**
 * Deletes one or more rows from the report's steps' table.
 */
public final class DeleteRowsAction extends StudioAction {

    /** The single instance of this class. */
    private static DeleteRowsAction INSTANCE = new DeleteRowsAction();

    /** @return the single instance of this class */
    public static DeleteRowsAction getInstance() {
        return INSTANCE;
    }

    /**
     * Constructor.
     */
    DeleteRowsAction() {
        super("Delete rows", "DeleteRowsAction");
        putValue(SHORT_DESCRIPTION, "Delete rows");
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_DELETE));
        // The Delete key alone, with no modifier, triggers the action.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                0));
    }

   /**
    * {@inheritDoc}
    */
    
    public final void performAction(ActionEvent event) {
		StepTable table = (ManualReportManager.getInstance()).view.content.stepTable;

        int[] rows = table.getSelectedRows();
        
        //no row/s selected, or last row was selected, exit action
        if (rows.length == 0 || rows[rows.length - 1] == (ManualReportManager.getInstance()).tableModel.getRowCount()-1) {
            return;
        }
        
        ArrayList<ReportStep> deleted = new ArrayList<ReportStep>();

        // Rows are removed from the highest index down, so the indices still to be removed stay
        // valid. E.g. {1, 3} removes 3, then 1.
        for (int i = rows.length - 1; i >= 0; i--) {
            // Inserting each entry at the front keeps the list in the same ascending order as
            // rows.
            deleted.add(0, table.model.entries.get(rows[i]));
            table.model.removeRows(rows[i], rows[i]);
        }

        // rows still holds the original indices, paired in order with the deleted entries.
        new RemoveRowsEdit(deleted, rows);
    }
}
