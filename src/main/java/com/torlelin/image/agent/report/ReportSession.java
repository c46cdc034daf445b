/*
 * Records each test run and keeps the HTML summary pages of all runs up to date. startReport picks
 * the report folder, creates a numbered test folder and adds a new record to the shared history;
 * if that folder is not the default one, the record also goes into a history kept in that folder.
 * finishReport fills in the status and duration and rewrites the summary index.html with a
 * Velocity template. Class initialization copies the theme into the default reports folder and
 * builds the shared writer. Edits to histories and summaries run under the class lock.
 */
package com.torlelin.image.agent.report;

import com.torlelin.report.ReportWriter;
import com.torlelin.report.model.SummaryReportInfo;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.ImageStudioApp;
import imagestudio.model.AppSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.Template;

public class ReportSession {
	/**
	 * The shared history is bound to the default reports folder when the class loads.
	 */
	private static final TestRecordHistory history = new TestRecordHistory(getReportsDir());
	private ReportWriter report = null;
	private TestRecordHistory customHistory;
	private File customHistoryDir = null;
	private File reportDir = null;
	public boolean success = true;
	private long startTime = -1;
	private TestRecord currentTest = null;
	private boolean started;
	
	private static ReportWriter sharedReport = null;
	
	/**
	 * Templates and theme files are resolved under bin/report_resources in the process's working
	 * directory.
	 */
	private static File templatesDir =  new File(new File(new File(System.getProperty("user.dir"), "bin"), "report_resources"), "templates");

	private static File themeDir = new File(new File(new File(System.getProperty("user.dir"), "bin"), "report_resources"), "theme");
	
	static{
		try {
			FileUtils.copyDirectory(themeDir, getReportsDir());
		} catch (IOException e) {
			e.printStackTrace();
		}
		sharedReport = new ReportWriter(templatesDir.getAbsolutePath(), getReportsDir().getAbsolutePath());
	}
	
	
	public static List<TestRecord> getAllRecords() {
		synchronized (ReportSession.class) {
			// This is the history's live backing list, not a copy. The lock covers only reading
			// the field.
			return history.delegate;
		}
	}
	
	public static File getReportsDir() {
		// The default is <user home>/<app name in lower case>-reports. The default.report.path
		// setting replaces it when present. If creating that folder throws, the result is null.
		File reportsDir = new File(System.getProperty("user.home") + File.separator + ImageStudioApp.appName.toLowerCase() + "-reports");
		if (AppSettings.getInstance().getProperty("default.report.path") != null)
			try {
				reportsDir = new File(AppSettings.getInstance().getProperty("default.report.path"));
				reportsDir.mkdirs();
			} catch (Exception e) {
				reportsDir = null;
			}
		try {
			reportsDir.mkdirs();
		} catch (Exception e) {
			reportsDir = null;
		}
		
		return reportsDir;
	}
	
	public final File startReport(String name, String reportPath, File customDir) {
		// Starting while a report is still open first closes it with its elapsed time.
		if (started)
			updateDuration();
		started = true;
		startTime = System.currentTimeMillis();

		// A relative reportPath is resolved under the default reports folder. The chosen folder
		// persists for later calls until replaced.
		if (reportPath != null) {
			File customRepDir = new File(reportPath);
			if (!customRepDir.isAbsolute())
				customRepDir = new File(getReportsDir(), reportPath);
			
			customRepDir.mkdirs();
			reportDir = customRepDir;
		}
		
		if (reportDir == null || !reportDir.exists())
			reportDir = getReportsDir();
		
		File testDir = null;
		if (customDir == null) {
			synchronized (ReportSession.class) {
				// This takes the first free name among test0, test1 and so on and creates it. The
				// class lock keeps two sessions from claiming the same number.
				for (int i = 0; i < Integer.MAX_VALUE; i++) {
					testDir = new File(reportDir, "test" + i);
					if (!testDir.exists()) {
						testDir.mkdirs();
						break;
					}
				}
			}
		} else {
			testDir = customDir;
			String testDirStr = testDir.toString();
			Pattern pattern = Pattern.compile("[^0-9]+([0-9]+)$");
			Matcher matcher = pattern.matcher(testDirStr);

			if (matcher.find()) {
				matcher.group(1);
			}
		}
		success = true;

		currentTest = new TestRecord();
		currentTest.name = name;
		currentTest.startMillis = System.currentTimeMillis();
		// The start time is stored both as milliseconds and as display text.
		currentTest.startText = Dialogs.dateFormat.format(new Date(currentTest.startMillis));
		final String indexFile = new File(testDir, "index.html").getAbsolutePath();
		currentTest.location = indexFile;
    	synchronized (ReportSession.class) {
	    	history.addRecord(currentTest, true);
			history.saveProperties();
			// A separate history is kept inside a non-default report folder. It is rebuilt from
			// that folder's properties file whenever the folder changes.
			if (!getReportsDir().equals(reportDir)) {
				if (customHistory == null || !reportDir.equals(customHistoryDir)) {
					customHistory = new TestRecordHistory(reportDir);
					customHistoryDir = reportDir;
				}
				customHistory.addRecord(currentTest, true);
				customHistory.saveProperties();
			}
    	}
		return testDir;
	}
	
	/**
	 * The caller's start text and duration replace what startReport recorded. The default summary
	 * is always rewritten, and a custom folder's summary is rewritten as well.
	 */
	public final void finishReport(String startText, String time, boolean success) {
		started = false;
		if (currentTest != null) {
			currentTest.status = success;
			currentTest.time = time;
			currentTest.startText = startText;
			
			synchronized (ReportSession.class) {
				writeSummary(null, history);
				if (!getReportsDir().equals(reportDir))
					writeSummary(reportDir, customHistory);
			}	
		}
	}
	
	public final void updateDuration() {
		// The duration is whole seconds, truncated: 61500 ms gives "61 Seconds".
		currentTest.time = (System.currentTimeMillis() - startTime) / 1000 + " Seconds" ;
		finishReport(currentTest.startText, currentTest.time, success);
	}


	// Writes the summary index page of the given dir and saves the history
	private synchronized void writeSummary(File customReportDir, TestRecordHistory customHist) {
		// A null or default folder uses the shared writer, with its folder reset. Any other folder
		// gets its own writer, cached in report and recreated when the folder changes.
		ReportWriter localReport = sharedReport;
		if (customReportDir == null || customReportDir.equals(getReportsDir())) {
			sharedReport.reportDir = getReportsDir().getAbsolutePath();
		} else {
			if (report == null || !report.reportDir.equals(customReportDir.getAbsolutePath()))
				report = new ReportWriter(templatesDir.getAbsolutePath(), customReportDir.getAbsolutePath());
			localReport = report;
		}
		try {
			// The theme is recopied before every write, so the summary page always has its assets.
			FileUtils.copyDirectory(themeDir, new File(localReport.reportDir));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		final List<SummaryReportInfo> list = new ArrayList<SummaryReportInfo>();
		// A non-null folder always pairs with the custom history, because finishReport passes one
		// only for non-default folders.
		TestRecordHistory finalHistory = (customReportDir == null) ? history : customHistory;
		final HtmlGraphData graphData = new HtmlGraphData(finalHistory);
		for (final TestRecord t : finalHistory) {
			final String loc = new File(t.location).getAbsolutePath();
			String relativePath = null;
			if (customReportDir != null) {
				// Links in a custom folder's summary are relative: folder /r and record
				// /r/test3/index.html give test3/index.html. The default summary uses absolute
				// paths.
				relativePath = new File (customReportDir.getAbsolutePath()).toURI().relativize(new File (loc).toURI()).getPath();
			} 
			final SummaryReportInfo rep = new SummaryReportInfo();
			rep.setTitle(t.name);
			rep.setRunStarted(t.startText);
			rep.setStatus(t.status ? "Success" : "Failed");
			rep.setDuration(t.time);
			if (relativePath != null)
				rep.setPath(relativePath.replace("\\", "/"));
			else 
				rep.setPath(loc.replace("\\", "/"));
			list.add(rep);
		}
		try {
			final Template template = localReport.engine.getTemplate("summary_report.vm");
			localReport.context.put("reports", list);
			localReport.context.put("graphData", graphData);
			localReport.context.put("isSilk", new Boolean(ImageStudioApp.silk));
			localReport.context.put("isManual", new Boolean(ImageStudioApp.manualMode));

			final File curFile = new File(localReport.reportDir + File.separator + "index.html");
			if (curFile.exists()) {
				curFile.delete();
			}
			final FileWriter out = new FileWriter(curFile);

			try {
				template.merge(localReport.context, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().report(e);
		}
		// The caller's history is saved after the page is written, even if writing failed.
		customHist.saveProperties();
	}
}
