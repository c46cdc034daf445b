/*
 * Background task that fetches the device log, writes it to the chosen path and opens that
 * location. An IOException is reported through showLogError instead of propagating.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.License.ImageStudioHelpers;
import imagestudio.ProgressDialog;

import java.io.IOException;

import javax.swing.SwingWorker;

final class LogSaveWorker extends SwingWorker{
    private LogButtonListener owner;
    private String path;
    private ProgressDialog loadingDialog;

    LogSaveWorker(final LogButtonListener line, String path, ProgressDialog loadingDialog) {
        this.owner = line;
        this.path = path;
        this.loadingDialog = loadingDialog;
    }

    @Override
    public final Object doInBackground() {
        try {
            // The device is reached through the listener's window.
            String log = this.owner.owner.device.getLog();
            ImageStudioHelpers.writeFile(path, log);
            ImageStudioHelpers.openInExplorer(path);
        } catch (IOException e1)
        {
            ImageStudioHelpers.showLogError(e1);
        }
        return null;
    }

    @Override
    public final void done() {
        // done runs on the event thread after doInBackground whether or not the save succeeded, so
        // the dialog always closes.
        loadingDialog.dispose();
    }
}
