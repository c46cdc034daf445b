/*
 * Makes the given progress dialog visible when run, so it can be posted to the Swing event thread
 * with invokeLater.
 */
package com.torlelin.recorder;

import imagestudio.ProgressDialog;

public final class ShowDialogRunnable implements Runnable {
    private ProgressDialog dialog;
    
    public ShowDialogRunnable(RecordManager recordManager, ProgressDialog progressDialog) {
        this.dialog = progressDialog;
    }

    @Override
    public final void run() {
        dialog.setVisible(true);
    }
}
