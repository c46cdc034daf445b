package com.torlelin.image.agent.wp;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class DialogWindowListener extends WindowAdapter
{
    private WPScreenDialog dialog;

    DialogWindowListener(WPScreenDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Clearing landscapeEnablerThread ends RefreshThread's loop after its current sleep. The
     * device is then closed and any properties dialog is disposed.
     */
    @Override
    public final void windowClosed(WindowEvent e)
    {
        // Terminate the refresh thread
        this.dialog.landscapeEnablerThread.set(null);

        // Close the device
        if (this.dialog.device != null) {
            this.dialog.device.close();
        }

        // Dispose of the Properties dialog if it exists
        if (this.dialog.propertiesDialog != null)
            this.dialog.propertiesDialog.dispose();
    }
}
