/*
 * Holds the user, application name and target archive file that ReportSaver writes into a saved
 * report.
 */
package com.torlelin.image.report;

import java.io.File;

final class ReportInfo {
	String user;
	String application;
	File reportFile;
	
	public ReportInfo(ManualReportManager controller, String user, String application, File reportFile) {
		this.user = user;
		this.application = application;
		this.reportFile = reportFile;
	}
}
