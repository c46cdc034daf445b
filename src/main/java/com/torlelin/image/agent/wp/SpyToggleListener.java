/*
 * Handles the object spy toggle. Selecting it disables the navigation and screenshot buttons, adds
 * an "In Object Spy" status and shows an indeterminate, non-cancelable progress dialog. It then
 * starts a ProcessScreenThread to build the spy views. Deselecting it stops the spy on the dialog
 * and restores the controls. ProcessScreenThread also calls restoreControls when setup fails.
 */
package com.torlelin.image.agent.wp;

import imagestudio.ProgressDialog;
import imagestudio.ProgressDialogBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class SpyToggleListener implements ActionListener
{
    final WPScreenDialog dialog;

    SpyToggleListener(WPScreenDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        if (this.dialog.spyToggle.isSelected()) {
            this.dialog.menuButton.setEnabled(false);
            this.dialog.backButton.setEnabled(false);
            this.dialog.homeButton.setEnabled(false);

            this.dialog.statusBar.addStatus("In Object Spy");
            this.dialog.screenshotButton.setEnabled(false);

            ProgressDialog progressDialog = new ProgressDialog(this.dialog, true, true);
            progressDialog.setTitle("Process Screen");
            progressDialog.setIndeterminate(true);
            ((ProgressDialogBase) progressDialog).cancelable = false;
            // The progress dialog is shown later on the event thread while ProcessScreenThread
            // works in the background, and that thread disposes it when finished.
            SwingUtilities.invokeLater(new ProcessDialogThread(this, "Process Screen", progressDialog));

            new ProcessScreenThread(this, progressDialog).start();
        } else {
            this.dialog.stopObjectSpy();
            restoreControls();
        }
    }

    /**
     * Also clears the toggle selection, which matters when this is reached from a failed setup
     * rather than from the user deselecting.
     */
    final void restoreControls()
    {
        this.dialog.menuButton.setEnabled(true);
        this.dialog.spyToggle.setSelected(false);
        this.dialog.backButton.setEnabled(true);
        this.dialog.homeButton.setEnabled(true);

        this.dialog.statusBar.removeStatus("In Object Spy");
        this.dialog.screenshotButton.setEnabled(true);
    }
}
