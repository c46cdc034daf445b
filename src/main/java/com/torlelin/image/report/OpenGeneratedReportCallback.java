/*
 * Opens a report picked from the generate button's history list with the system's default
 * application. Exceptions from the desktop open call are passed to the error reporter.
 */
package com.torlelin.image.report;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.Messages;
import imagestudio.widgets.SelectionCallback;

import java.awt.Desktop;
import java.io.File;

final class OpenGeneratedReportCallback implements SelectionCallback<File> {
    OpenGeneratedReportCallback(ReportToolbar toolbar) {
    }
    public final void onSelected(Object host) {
        File zipFile = (File)host;
        try {
            Messages.beforeDesktopOpen();
            Desktop.getDesktop().open(zipFile);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
    }
}
