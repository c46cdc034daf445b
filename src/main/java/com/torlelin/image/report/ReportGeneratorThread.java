/*
 * Builds a report from the manager's recorded data on its own thread, writes it into a new
 * numbered folder, records the run in a report session and opens the result. A non-modal progress
 * dialog with stages 0 to 3 tracks gathering, rendering, saving the summary and launching. The
 * output is opened as HTML, or as PDF when the configured reporter type is "pdf". The index page
 * is added to the generate button's history before it is opened.
 */
package com.torlelin.image.report;

import com.torlelin.image.agent.report.PdfReporter;
import com.torlelin.image.agent.report.ReportSession;
import com.torlelin.report.ReportWriter;
import com.torlelin.report.model.MultiDeviceReport;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.Messages;
import imagestudio.ProgressDialog;
import imagestudio.app.controller.ApplicationController;
import com.torlelin.config.AppConfig;

import java.awt.Desktop;
import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

final class ReportGeneratorThread extends Thread {
    /**
     * The listener argument is not kept; all state comes from the report manager singleton.
     */
    ReportGeneratorThread(GenerateReportListener listener) {
    }
    @Override
    public final void run() {
        ManualReportManager reportManager = ManualReportManager.getInstance();
        ProgressDialog dialog = new ProgressDialog(ApplicationController.getInstance().getFrame(), false, false);
        ShowWindowThread showWindowThread = new ShowWindowThread(reportManager, dialog);
        dialog.setRange(0, 3);
        // ShowWindowThread makes the dialog visible on the event thread while this thread keeps
        // working.
        SwingUtilities.invokeLater(showWindowThread);
        dialog.setProgress(0, "Gathering Information");

        File reportRootDestination = new File(reportManager.defaultReportPath);
        if (!reportRootDestination.exists()) {
            reportRootDestination.mkdirs();
        }
        
        int counter = 0;
        File reportDestination;
        // Picks the first test<N> folder under the root that does not yet exist. For example, with
        // test0 and test1 present, counter ends at 2 and the report goes to test2.
        while ((reportDestination = new File(reportRootDestination, "test" + counter)).exists()) {
            counter++;
        }
        
        List<MultiDeviceReport> reports = reportManager.buildReports(reportDestination);


        // Templates and theme are resolved against the working directory (user.dir) under
        // bin/report_resources, not against the class path.
        File templates = new File(new File(new File(
                System.getProperty("user.dir"), "bin"),
                "report_resources"),
                "templates");
        File theme = new File(new File(new File(
                System.getProperty("user.dir"), "bin"),
                "report_resources"),
                "theme");

        String template = "multidevice_report.vm";
        ReportWriter reportWriter = new ReportWriter(templates.getAbsolutePath(),reportDestination.getAbsolutePath());
        
        // A failure while copying the theme or rendering is logged and reported, and the run stops
        // there without saving the summary or opening index.html.
        try {
            dialog.setProgress(1, "Generating Report");
            reportDestination.mkdirs();
            // The theme folder's contents are copied into the destination before rendering, so the
            // rendered pages sit beside those files.
            FileUtils.copyDirectory(theme, reportDestination);
            reportWriter.renderMultiDeviceReports(reports, template);
        } catch (Exception e) {
            ManualReportManager._log.error("Failed to generate report", e);
            ErrorReporter.getInstance().report(e);
            dialog.setVisible(false);
            return;
        }

        ReportSession session = new ReportSession();
        session.startReport(reportManager.getTestName(),
        					reportManager.defaultReportPath,
        					reportDestination);

        dialog.setProgress(2, "Saving Report Summary");
        // Only the first report's summary fills the session: its start time, its total duration,
        // and a pass flag. The flag is true only when the status equals "OK", ignoring case.
        session.finishReport(reports.get(0).getMultiDeviceTestExecSummary().getRunStarted(),
                reports.get(0).getMultiDeviceTestExecSummary().getTotalDuration(),
                reports.get(0).getMultiDeviceTestExecSummary().getStatus().equalsIgnoreCase("OK"));
        dialog.setProgress(3, "Launching Report On Browser");

        try {
            File index = new File(reportDestination, "index.html");
            reportManager.view.content.stepToolbar.generateButton.addToList(index);
            Messages.beforeDesktopOpen();
            // Special case for PDF report.
            if ("pdf".equalsIgnoreCase(AppConfig.getInstance().getProperty("default.reporter.type"))) {
            	
            	// The PDF resources are placed in a "resources" folder inside the report folder.
            	String resourceRoot = reportDestination + File.separator + "resources";
            	
            	// For a destination such as .../test2, the resource root is .../test2/resources,
            	// and the PDF is rendered from index.html using that root.
            	PdfReporter.renderPdf(index, resourceRoot);
        		
        		// The PDF reporter writes "index.pdf" into the resource root;
        		// it is moved into the report folder and opened from there.
        		File pdfWritten = new File(resourceRoot, "index.pdf");
        		// When no index.pdf is written, nothing is opened, and the run goes on to hide the
        		// progress dialog.
        		if (pdfWritten.exists()) {
            		
            		File pdf = new File(reportDestination, "index.pdf");
        			pdfWritten.renameTo(pdf);
        			Desktop.getDesktop().open(pdf);
        		}
            } else {
            	Desktop.getDesktop().open(index);
            }
        } catch (Exception e) {
            // Failures while rendering the PDF or opening the file are reported, but the progress
            // dialog is still hidden afterwards.
            ErrorReporter.getInstance().report(e);
        }

        // On success the dialog is hidden here, after all stages have run.
        dialog.setVisible(false);


    }
}
