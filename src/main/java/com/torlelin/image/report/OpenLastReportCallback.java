/*
 * Runs when a report is picked from the open button's recent files list. It follows the same steps
 * as the file chooser listener: it offers to save a report being recorded, then loads in a
 * background worker behind an indeterminate progress dialog. Unlike that listener, it passes the
 * picked file, so the manager opens it directly.
 */
package com.torlelin.image.report;

import imagestudio.Dialogs;
import imagestudio.ImageStudioApp;
import imagestudio.MainPanel;
import imagestudio.ProgressDialog;
import imagestudio.widgets.SelectionCallback;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * The callback for the file selector component from the report toolbar.
 */
final class OpenLastReportCallback implements SelectionCallback<File> {

    /** The containing toolbar. */
    private ReportToolbar toolbar;

    /**
     * Constructor.
     * @param toolbar The containing toolbar
     */
    OpenLastReportCallback(ReportToolbar toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * @see imagestudio.widgets.SelectionCallback#onSelected(java.lang.Object)
     */
    public final void onSelected(Object host) {
        // The selection holds a File, because the open button is created with File.class.
        File file = (File)host;
        if (ImageStudioApp.reportingEnabled) {
    		ManualReportManager reportManager = null;
            if ((reportManager = ManualReportManager.getInstance()).recording) {
                int retVal = Dialogs.confirm("Do you want to save the existing report?",
                        "Open Report", 1);
                // Recording is turned off before the save. Declining skips both steps, and the
                // picked report is loaded either way.
                if (retVal == javax.swing.JOptionPane.YES_OPTION) {
                	(reportManager = ManualReportManager.getInstance()).recording = false;
                    (ManualReportManager.getInstance()).saveReportAs();
                }
            }
        }
        try {
            ProgressDialog loadingDialog = new ProgressDialog(
                    SwingUtilities.windowForComponent(MainPanel.getInstance()), true);
            loadingDialog.setTitle("Loading the report");
            loadingDialog.setIndeterminate(true);
            SwingUtilities.invokeLater(new ShowLoadingRunnable(this, loadingDialog));
            ReportLoaderWorker loaderWorker = new ReportLoaderWorker(toolbar, loadingDialog, file);
            loaderWorker.execute();
        } catch (Exception e) {
            ReportToolbar.log.debug("Failed to open a report from the reoprts zip list");
        }
    }
}
