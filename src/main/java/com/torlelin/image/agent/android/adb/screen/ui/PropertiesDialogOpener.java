/*
 * Sets up the look and feel, then opens a PropertiesDialog on the main frame with null arguments,
 * disposed on close (2), and enters 999 as its filter index.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.ImageStudioApp;
import imagestudio.lnf.LookAndFeelSetup;

final class PropertiesDialogOpener implements Runnable {

    @Override
    public void run() {
        new LookAndFeelSetup();

        PropertiesDialog propertiesDialog = new PropertiesDialog(ImageStudioApp.getInstance()
           .getMainFrame(), null, null, null);

        propertiesDialog.setDefaultCloseOperation(2);
        propertiesDialog.setVisible(true);
        propertiesDialog.filterIndexChooser.setText("999");
    }
}
