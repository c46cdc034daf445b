/*
 * Makes the given progress dialog visible when run. RecordManager posts it with
 * SwingUtilities.invokeLater before it waits for an install.
 */
package com.torlelin.recorder;

import imagestudio.ProgressDialog;

final  class ShowDialogTask implements Runnable {
    private ProgressDialog dialog;
    
    ShowDialogTask(RecordManager recordManager, ProgressDialog progressDialog) {
        this.dialog = progressDialog;
    }

    @Override
    public final void run() {
        this.dialog.setVisible(true);
    }
}
