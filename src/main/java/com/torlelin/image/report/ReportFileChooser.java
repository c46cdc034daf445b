/*
 * Sets up a file chooser that starts in the default report folder and lets the user pick only
 * files. It shows folders and report archives, and gives report archives their own icon. Both the
 * filter and the file view rely on the static isReportFile check, which opens each candidate
 * archive to look for a report.xml entry.
 */
package com.torlelin.image.report;

import imagestudio.actions.BaseAction;
import imagestudio.app.controller.ApplicationController;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

final class ReportFileChooser extends JFileChooser {
	
	static final ImageIcon openIcon = BaseAction.loadIcon("/imagestudio/resources/OpenManualReport.24");
	
	ReportFileChooser() {
		setCurrentDirectory(ManualReportManager.DEFAULT_REPORT_DIR);
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		setFileFilter(new ReportFileFilter(this));
		setFileView(new ReportFileView(this));	}

	/**
	 * The dialog is always parented on the application's main frame, whatever parent is passed in.
	 */
	@Override
	protected final JDialog createDialog (Component parent) {return super.createDialog(ApplicationController.getInstance().getFrame());
	}
	
	/**
	 * True only when the name ends in .zip in any case, such as Run.ZIP, and the archive holds a
	 * file entry named exactly report.xml at its root. An archive that can't be opened or read
	 * gives false.
	 */
	static boolean isReportFile (File f) {
		if (!f.getName().toLowerCase().endsWith(".zip")) {
			return false;
		}
		try (ZipFile zipFile = new ZipFile(f)) {
			Enumeration entries = zipFile.entries();
			while(entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				if(!entry.isDirectory()) {
					if (entry.getName().equals("report.xml")) {return true;
					}
				}
			}
		} 
		catch (IOException e) {return false;	
		}	return false;
	}
}
