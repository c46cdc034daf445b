/*
 * Shows the loading dialog when run; OpenFileChooserListener queues it on the event thread before
 * starting the loader.
 */
package com.torlelin.image.report;

import imagestudio.ProgressDialog;

final class ShowLoadingRunnableFromChooser implements Runnable {
    private ProgressDialog dialog;
    ShowLoadingRunnableFromChooser(OpenFileChooserListener listener, ProgressDialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public final void run() {
        dialog.setVisible(true);
    }
}
