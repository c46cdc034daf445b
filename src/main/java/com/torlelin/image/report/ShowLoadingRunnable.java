package com.torlelin.image.report;

import imagestudio.ProgressDialog;

/**
 * Makes the loading dialog visible from the event queue. The callback argument is not stored.
 */
final class ShowLoadingRunnable implements Runnable {

    /** The dialog displayed. */
    private ProgressDialog dialog;

    /**
     * Constructor.
     * @param dialog The dialog to display
     */
    ShowLoadingRunnable(OpenLastReportCallback toolbar, ProgressDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        dialog.setVisible(true);
    }
}
