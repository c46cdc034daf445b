/*
 * Lets the report chooser list folders, so the user can navigate, and report archives as judged by
 * ReportFileChooser.isReportFile; it hides every other file.
 */
package com.torlelin.image.report;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ReportFileFilter extends FileFilter {

	private ReportFileChooser chooser;

	ReportFileFilter(ReportFileChooser chooser) {
		this.chooser = chooser;
	}

	@Override
	public final boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		
		if (ReportFileChooser.isReportFile(file)) {
			return true;
		}
		
		return false;
	}

	@Override
	public final String getDescription() {
		return "SeeTest Manual Report File";
	}
}
