/*
 * Loads a report off the event thread. doInBackground opens the given file through the manager, or
 * the manager's own open dialog when the file is null. Any failure becomes a message, which done()
 * shows on the event thread after it disposes the progress dialog.
 */
package com.torlelin.image.report;

import com.torlelin.License.ImageStudioHelpers;

import imagestudio.ProgressDialog;

import java.io.File;

import javax.swing.SwingWorker;

final class ReportLoaderWorker extends SwingWorker {
    private ProgressDialog dialog;
    private String errorMessage = null;
    private File file;
    public ReportLoaderWorker(ReportToolbar toolbar, ProgressDialog dialog, File file) {
        this.dialog = dialog;
        this.file = file;
    }
    private Void loadReport() {
        try {
            if (file != null) {
                ManualReportManager.getInstance().openReportFile(file);
            } else {
                ManualReportManager.getInstance().openReportDialog();    
            }
        } catch (Exception e) {
            errorMessage = "Failed to open the report";
            ReportToolbar.log.debug("Failed to open the report");
        }
        return null;
    }
    @Override
    protected final void done() {
        // The dialog is disposed on success and on failure alike.
        dialog.dispose();
        super.done();
        if (errorMessage != null) {
            ImageStudioHelpers.reportError(errorMessage, "Open Report");
        }
    }
    @Override
    protected final Object doInBackground() {
        return loadReport();
    }
}
