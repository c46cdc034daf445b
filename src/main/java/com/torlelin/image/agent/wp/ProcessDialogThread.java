/*
 * Shows the given progress dialog when run. It is passed to SwingUtilities.invokeLater, so run
 * executes on the event dispatch thread.
 */
package com.torlelin.image.agent.wp;

import imagestudio.ProgressDialog;

final class ProcessDialogThread extends Thread
{
    private ProgressDialog progressDialog;

    ProcessDialogThread(SpyToggleListener listener, String name, ProgressDialog progressDialog)
    {
        super(name);
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run()
    {
        this.progressDialog.setVisible(true);
    }
}
