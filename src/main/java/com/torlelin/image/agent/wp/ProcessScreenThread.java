/*
 * Sets up the object spy off the event thread. It fetches the device's element tree, wraps it for
 * the spy views and puts the screen panel into extraction mode. It then opens a properties dialog
 * beside the screen dialog, registering the dialog and the panel as tree listeners. Finally, it
 * starts a WebDumpThread with the flattened element list. Any failure logs the exception and
 * restores the spy controls, and the progress dialog is disposed in every case.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;

import imagestudio.ProgressDialog;

import java.awt.Point;
import java.util.List;

final class ProcessScreenThread extends Thread
{
    final SpyToggleListener listener;
    private ProgressDialog progressDialog;

    ProcessScreenThread(SpyToggleListener listener, ProgressDialog progressDialog)
    {
        this.listener = listener;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run()
    {
        try
        {
            // Retrieve the element tree from the device
            UiNode tree = this.listener.dialog.device.getFrame2(false);
            // The flat element list built from the same tree is only handed on to the
            // WebDumpThread started at the end.
            List items = this.listener.dialog.device.toElementList(tree);

            // Wrap the tree for the spy views
            ElementTree reverseTree = new ElementTree(tree);

            // Set the extraction handler
            this.listener.dialog.screenPanel.extractionHandler = reverseTree;
            this.listener.dialog.screenPanel.setExtractionMode(true);
            this.listener.dialog.screenPanel.repaint();

            // Create the properties dialog
            this.listener.dialog.propertiesDialog = new PropertiesDialog(this.listener.dialog, reverseTree, this.listener.dialog.device, this.listener.dialog.screenPanel);

            // Hook up the various listeners
            reverseTree.addListener("dailog", this.listener.dialog.propertiesDialog);
            reverseTree.addListener("panel", this.listener.dialog.screenPanel);

            // Prepare to display the dialog
            Point location = this.listener.dialog.getLocation();
            // Places the properties dialog to the left of the screen dialog when it fits. For
            // example, with the dialog at x=100 and a preferred width of 300, the position would
            // be -200, so it goes to the right at 100 plus the dialog's width instead.
            int position = location.x - this.listener.dialog.propertiesDialog.getPreferredSize().width;
            if (position < 0) {
                position = location.x + this.listener.dialog.getWidth();
            }
            this.listener.dialog.propertiesDialog.setLocation(position, location.y);

            this.listener.dialog.propertiesDialog.setVisible(true);
            // The close listener receives this thread, giving it access to the spy listener and
            // dialog.
            this.listener.dialog.propertiesDialog.addWindowListener(new ScreenWindowClosedListener(this));
            new WebDumpThread(this, items, reverseTree).start();
        }
        catch (Exception e)
        {
            // restoreControls unselects the spy toggle, re-enables the buttons and removes the spy
            // status, so a failed setup returns the toolbar to its non-spy state.
            WPScreenDialog.log.error(e);
            this.listener.restoreControls();
        } finally {
            // Disposing in finally closes the indeterminate progress dialog after both success and
            // failure.
            this.progressDialog.dispose();
        }
    }
}
