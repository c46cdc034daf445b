package com.torlelin.image.report;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Clicks the reporting toggle button of the report toolbar when the report dialog is closed.
 */
  final class ReportDialogCloseListener extends WindowAdapter {
    /** The dialog */
    private ReportDialog dialog;

    /**
     * Constructor.
     * @param dialog the report dialog.
     */
    ReportDialogCloseListener(ReportDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * @see java.awt.event.WindowAdapter#windowClosed(java.awt.event.WindowEvent)
     */
    @Override
	public final void windowClosed(WindowEvent evt) {
        // doClick flips the recording state, so this stops recording only if recording was on.
        // windowClosed is delivered on dispose(), not when the dialog is hidden.
        dialog.content.stepToolbar.reportToggle.doClick();
    }
}
