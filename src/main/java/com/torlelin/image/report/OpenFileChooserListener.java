/*
 * Handles a click on the open button's main part. When reporting is enabled and a report is being
 * recorded, it first offers to save that report. It then loads a report in a background worker
 * while an indeterminate progress dialog is shown. The worker gets no file, so the report is
 * chosen through the manager's own open dialog rather than from a given path.
 */
package com.torlelin.image.report;

import imagestudio.Dialogs;
import imagestudio.ImageStudioApp;
import imagestudio.MainPanel;
import imagestudio.ProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Listens to the file chooser for opening a report.
 */
final class OpenFileChooserListener implements ActionListener {

    /** The toolbar holding the button. */
    private ReportToolbar toolbar;

    /**
     * Constructor.
     * @param toolbar holding the button
     */
    OpenFileChooserListener(ReportToolbar toolbar) {
        this.toolbar = toolbar;
    }
    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public final void actionPerformed(ActionEvent event) {

        if (ImageStudioApp.reportingEnabled) {
        	ManualReportManager reportManager = null;
            if ((reportManager = ManualReportManager.getInstance()).recording) {
                // Only a YES answer stops recording and saves. Any other answer still goes on to
                // the load below, and the recorded report stays unsaved.
                int retVal = Dialogs.confirm("Do you want to save the existing report?",
                        "Closing SeeTest Manual", 1);
                if (retVal == javax.swing.JOptionPane.YES_OPTION) {
                    (reportManager = ManualReportManager.getInstance()).recording = false;
                    (ManualReportManager.getInstance()).saveReportAs();
                }
            }
        }
        try {
            ProgressDialog loadingDialog =
                new ProgressDialog(SwingUtilities.windowForComponent(MainPanel.getInstance()), true);
            loadingDialog.setTitle("Loading the report");
            loadingDialog.setIndeterminate(true);
            // The dialog is shown later on the event thread, and the worker's done() disposes it
            // once loading ends.
            SwingUtilities.invokeLater(new ShowLoadingRunnableFromChooser(this, loadingDialog));
            ReportLoaderWorker loaderWorker = new ReportLoaderWorker(toolbar, loadingDialog, null);
            loaderWorker.execute();
        } catch(Exception e) {
            ReportToolbar.log.debug("Failed to open a report from the file chooser");
        }
    }
}
