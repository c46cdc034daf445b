package com.torlelin.image.report;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the "generate report" button in the report dialog, and starts the report generation.
 */
final class GenerateReportListener implements ActionListener {

    /** The report toolbar holding the button. */
    private ReportToolbar toolbar;

    /**
     * Constructor.
     * @param toolbar holding the button
     */
    GenerateReportListener(ReportToolbar toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public final void actionPerformed(ActionEvent event) {

        // The button is disabled only while start() runs. The finally block re-enables it as soon
        // as the thread is started, not when generation finishes.
        toolbar.generateButton.setEnabled(false);
        Thread generationThread = new ReportGeneratorThread(this);
        try {
            generationThread.start();
        } finally {
            toolbar.generateButton.setEnabled(true);
        }

    }
}
