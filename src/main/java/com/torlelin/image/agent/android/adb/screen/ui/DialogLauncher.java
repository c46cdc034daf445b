/*
 * Sets up the look and feel, then opens a PropertiesDialog over the main frame with no tree or
 * other inputs. The dialog is disposed on close and its filter field is set to "999".
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.ElementTree;
import imagestudio.ImageStudioApp;
import imagestudio.lnf.LookAndFeelSetup;

import javax.swing.WindowConstants;

final class DialogLauncher implements Runnable {

    @Override
    public final void run() {
        new LookAndFeelSetup();
        PropertiesDialog dialog = new PropertiesDialog(ImageStudioApp.getInstance().getMainFrame(), (ElementTree) null, null, null);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);

        dialog.filterField.setText("999");
    }
}
