package com.torlelin.image.report;

import com.torlelin.image.undo.RemoveRowsEdit;

import imagestudio.Dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/**
 * Listens to the "clear" button in the report dialog, and clears the report table.
 */
final class ClearTableListener implements ActionListener {

	
	ClearTableListener(ReportToolbar reportToolbar) {
	}

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public final void actionPerformed(ActionEvent event) {

        // Only an explicit YES clears the table. Any other answer, including closing the prompt,
        // leaves it as it is.
        int retVal = Dialogs.confirm("Do you want to clear report table?", "Clear Report", 1);

        if (retVal == javax.swing.JOptionPane.YES_OPTION) {

            ReportTableModel tableModel = (ReportTableModel) ((ManualReportManager.getInstance())).
            								view.content.stepTable.getModel();
            // This refers to the same model object, not a copy.
            ReportTableModel tableModelClone = tableModel;

            // Holds every row index in order, e.g. 3 entries give {0, 1, 2}.
            int[] rows = new int[tableModel.entries.size()];
            for (int index = 0; index < rows.length; index++) {
                rows[index] = index;
            }

            // The entries are copied into a new list before clear() runs. This way the edit below
            // still holds the removed entries, paired in order with rows.
            ArrayList<ReportStep> cloneList = new ArrayList<ReportStep>(tableModelClone.entries);
            new RemoveRowsEdit(cloneList, rows);

            ((ReportTableModel) ((ManualReportManager.getInstance())).view.content.stepTable.getModel()).clear();
        }
    }
}
