package com.torlelin.image.report;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the "report toggle" button, namely, starts and ends recording.
 */
final class ReportingToggleListener implements ActionListener {

    /** The toolbar which holds the button. */
    private ReportToolbar toolbar;

    /**
     * Constructor.
     * @param toolbar holding the button
     */
    ReportingToggleListener(ReportToolbar toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public final void actionPerformed(ActionEvent event) {

        // Each click flips the manager's recording flag. The painted border marks the active
        // state, and the tooltip always offers the opposite action.
        ManualReportManager reportManager = (ManualReportManager.getInstance());
        if (!reportManager.recording) {
        	// Starting: the border is shown and the tooltip switches to the stop text before the
        	// flag is set.
        	this.toolbar.reportToggle.setBorderPainted(true);
        	this.toolbar.reportToggle.setToolTipText(this.toolbar.stopTooltip);
            ((ManualReportManager.getInstance())).recording = true;
        } else {
        	(ManualReportManager.getInstance()).recording = false;
        	this.toolbar.reportToggle.setBorderPainted(false);
        	this.toolbar.reportToggle.setToolTipText(this.toolbar.startTooltip);
        }
    }
}
