/*
 * Handles the Device Log button. It asks for a save path and, unless that returns null, starts a
 * LogSaveWorker with a fresh loading dialog, which the worker disposes when it finishes.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.License.ImageStudioHelpers;
import imagestudio.ProgressDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LogButtonListener implements ActionListener {
    final IPhoneScreenWindow owner;

    LogButtonListener(IPhoneScreenWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        String path = ImageStudioHelpers.chooseLogSavePath(owner.device);
        if (path == null) return;

        ProgressDialog loadingDialog = ImageStudioHelpers.createLoadingDialog();
        LogSaveWorker t = new LogSaveWorker(this, path, loadingDialog);
        t.execute();
    }
}
