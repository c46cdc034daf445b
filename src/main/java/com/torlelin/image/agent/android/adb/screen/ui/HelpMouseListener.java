/*
 * Opens the XPath help page on click. On Windows it runs hh on doc/help.chm under the install dir,
 * with "::/" and the page name appended. Elsewhere it browses the configured base URL with the
 * page name as the fragment. Any exception is only logged as a warning.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.utils.OsUtils;

import imagestudio.Messages;
import imagestudio.model.AppSettings;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;

final class HelpMouseListener extends MouseAdapter {

    private PropertiesDialog dialog;

    HelpMouseListener(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {

        try {
            final String helpPage = "XPath_Feature.htm";
            final File helpFile = new File(new File(AppSettings.getInstallDir(), "doc"), "help.chm");
            Messages.load();
            if (OsUtils.isWindows()) {
                Runtime.getRuntime().exec(new String[] {"hh", helpFile.getAbsolutePath() + "::/" + helpPage});
            } else {
                final Desktop desktop = Desktop.getDesktop();
                AppSettings.init();
                desktop.browse(new URI(AppSettings.getBaseUrl() + "#" + helpPage));
            }
        } catch (Exception e1) {
            ScreenImagePanel._log.warn("Got exception while trying to show help", e1);
        }
    }
}
