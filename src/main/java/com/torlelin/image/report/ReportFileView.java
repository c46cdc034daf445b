/*
 * Gives files that pass the report archive check the report icon, and gives folders and all other
 * files the default icon.
 */
package com.torlelin.image.report;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

final class ReportFileView extends FileView {
	private ReportFileChooser chooser;

	ReportFileView(ReportFileChooser chooser) {
		this.chooser = chooser;
	}

	@Override
	public final Icon getIcon(File file) {
		if (file.isDirectory()) {
			return super.getIcon(file);
		} else if (ReportFileChooser.isReportFile(file)) {
			return ReportFileChooser.openIcon;
		} else {
			return super.getIcon(file);
		}
	}
}
