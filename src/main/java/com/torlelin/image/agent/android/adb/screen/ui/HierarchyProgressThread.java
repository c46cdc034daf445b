/*
 * Shows the loading dialog. HierarchyActionListener passes this object to
 * SwingUtilities.invokeLater, so run executes on the event dispatch thread.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.LoadingDialog;

class HierarchyProgressThread extends Thread {
    final HierarchyActionListener listener;
    final LoadingDialog progressDialog;

    HierarchyProgressThread(HierarchyActionListener listener, String string, LoadingDialog loadingDialog) {
        super(string);
        this.listener = listener;
        progressDialog = loadingDialog;
    }

    @Override
    public void run() {
        progressDialog.setVisible(true);
    }
}
