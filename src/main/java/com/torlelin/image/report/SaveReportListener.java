package com.torlelin.image.report;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the "save" button in the report dialog, and saves the report.
 */
final class SaveReportListener implements ActionListener {

	
	SaveReportListener(ReportToolbar reportToolbar) {
	}

	/**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // All save work is left to the manager's saveReportAs.
        ManualReportManager rm = ManualReportManager.getInstance();
        rm.saveReportAs();
    }
}
