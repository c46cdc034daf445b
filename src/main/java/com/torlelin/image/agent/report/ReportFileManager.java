package com.torlelin.image.agent.report;

import com.torlelin.filemapping.ExternalClientFileMapping;

import java.io.File;
import java.util.Map;

/**
 * The report folder of one reporting session and its outcome. The folder is allocated, and the
 * test recorded in the reports history, by a ReportSession; the outcome is failed by any step
 * whose response has status false, unless the client set a status of its own. The report paths of
 * the outcome are the client's own where the client's files are mapped.
 */
public class ReportFileManager {

	/**
	 * The outcome of the last generated report.
	 */
	public static class Result {
		public final String htmlPath;
		public final String csvPath;
		public final double runTime;
		public final boolean status;

		Result(String htmlPath, String csvPath, double runTime, boolean status) {
			this.htmlPath = htmlPath;
			this.csvPath = csvPath;
			this.runTime = runTime;
			this.status = status;
		}
	}

	private final ExternalClientFileMapping fileMapping;
	private final ReportSession session = new ReportSession();
	private File reportDirectory;
	private boolean passed = true;
	private Result result = new Result(null, null, -1, true);

	public ReportFileManager(ExternalClientFileMapping fileMapping) {
		this.fileMapping = fileMapping;
	}

	/**
	 * A new test: its folder under reportPath (the reports folder when null), or customDir when
	 * given. Returns null when no folder could be made.
	 */
	public File createReportDirectory(String reportName, String reportPath, File customDir) {
		passed = true;
		reportDirectory = session.startReport(reportName, reportPath, customDir);
		return reportDirectory;
	}

	public void addResponse(Map<String, Object> response) {
		if (Boolean.FALSE.equals(response.get("status"))) {
			passed = false;
		}
	}

	public void setResult(String htmlPath, String csvPath, double runTime, Boolean customStatus) {
		boolean status = customStatus != null ? customStatus : passed;
		result = new Result(toClientPath(htmlPath), toClientPath(csvPath), runTime, status);
		if (reportDirectory != null) {
			// Records the test's outcome and duration in the reports history.
			session.success = status;
			session.updateDuration();
		}
	}

	public Result getResult() {
		return result;
	}

	private String toClientPath(String path) {
		if (path == null) {
			return null;
		}
		String clientPath = fileMapping.findOriginalPath(path);
		return clientPath != null ? clientPath : path;
	}
}
