package com.torlelin.image.agent.report;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.report.ReportWriter;
import com.torlelin.report.model.DeviceSummary;
import com.torlelin.report.model.Report;
import com.torlelin.report.model.ReportResult;
import com.torlelin.report.model.TestExecSummary;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The template reporter ("xml" and "html" in ReporterFactory): collects the steps and renders them
 * through report.vm of the templates dir into index.html of the report dir. Step images are copied
 * to the "images" folder beside it. PdfReporter renders the same model to index.pdf.
 */
public class Dialogs implements Reporter {
	private static final Logger log = Logger.getLogger(Dialogs.class);

	/**
	 * Start times of the tests, as the summary pages show them.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected File templatesDir = new File(new File(new File(System.getProperty("user.dir"), "bin"),
			"report_resources"), "templates");
	protected File outputDir;

	private final List<Map<String, Object>> steps = new ArrayList<>();
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private DeviceGenericInfo device;
	private String applicationTitle;
	private String projectPath;
	private String testName;
	private boolean failed;
	private final long startMillis = System.currentTimeMillis();

	@Override
	public synchronized int collectInfo(Map<String, Object> repositoryCopy, DeviceGenericInfo deviceGenericInfo) {
		Map<String, Object> step = new HashMap<>(repositoryCopy);
		if (!step.containsKey("dtime")) {
			step.put("dtime", timeFormat.format(new Date()));
		}
		steps.add(step);
		if (deviceGenericInfo != null) {
			device = deviceGenericInfo;
		}
		return steps.size();
	}

	@Override
	public synchronized String generateReport() {
		File imgDir = new File(outputDir, "images");
		imgDir.mkdirs();
		Report report = new Report();
		report.setTitle(testName);
		boolean passed = !failed;
		int index = 0;
		for (Map<String, Object> step : steps) {
			index++;
			boolean stepPassed = "true".equalsIgnoreCase(String.valueOf(step.get("status")));
			if (!stepPassed) {
				passed = false;
			}
			if (Boolean.FALSE.equals(step.get("report"))) {
				continue;
			}
			ReportResult result = new ReportResult();
			result.setStepIndex(String.valueOf(index));
			result.setTitle(step.containsKey("text") ? String.valueOf(step.get("text")) : null);
			result.setTitleDesc(step.containsKey("logLine") ? String.valueOf(step.get("logLine")) : null);
			result.setStatus(stepPassed ? "Passed" : "Failed");
			result.setRunStarted(String.valueOf(step.get("dtime")));
			if (step.containsKey("outFile")) {
				File image = new File(String.valueOf(step.get("outFile")));
				if (image.isFile()) {
					try {
						File copy = new File(imgDir, image.getName());
						FileUtils.copyFile(image, copy);
						File shown = convertToJpg(copy);
						result.setScreenshotPath("images/" + shown.getName());
						result.setLinkToScreenshot("images/" + shown.getName());
					} catch (IOException e) {
						log.warn("cannot copy the step image " + image, e);
					}
				}
			}
			if (step.containsKey("path") && !String.valueOf(step.get("path")).isEmpty()) {
				result.setFileLinkPath(String.valueOf(step.get("path")));
				result.setFileLinkTitle("Device Log");
			}
			report.getReportResults().add(result);
		}
		long now = System.currentTimeMillis();
		report.setStatus(passed ? "Success" : "Failed");
		report.setDuration((now - startMillis) / 1000 + " Seconds");

		TestExecSummary summary = report.getTestExecSummary();
		summary.setStatus(report.getStatus());
		summary.setTestedApplication(applicationTitle);
		summary.setProjectPath(projectPath);
		summary.setUser(System.getProperty("user.name"));
		summary.setRunStarted(dateFormat.format(new Date(startMillis)));
		summary.setRunCompleted(dateFormat.format(new Date(now)));
		summary.setTotalDuration(report.getDuration());
		summary.setTimezone(TimeZone.getDefault().getID());
		try {
			summary.setMachineName(InetAddress.getLocalHost().getHostName());
		} catch (IOException e) {
			summary.setMachineName("localhost");
		}
		if (device != null) {
			DeviceSummary deviceSummary = summary.getDeviceSummary();
			deviceSummary.setSerialNumber(device.getSerialNumber());
			deviceSummary.setOperatingSystem(device.getOs());
			deviceSummary.setManufacturer(device.getManufacture());
			deviceSummary.setModel(device.getModel());
			deviceSummary.setVersion(device.getVersion());
			deviceSummary.setScreenSize(device.getScreenSize());
		}
		render(report);
		return new File(outputDir, "index.html").getAbsolutePath();
	}

	/**
	 * Merges report.vm into index.html of the output dir.
	 */
	protected void render(Report report) {
		ReportWriter writer = new ReportWriter(templatesDir.getAbsolutePath(), outputDir.getAbsolutePath());
		writer.renderReports("report.vm", "index.html", report);
	}

	/**
	 * The HTML page shows the images as they are; the PDF reporter converts them.
	 */
	protected File convertToJpg(File file) {
		return file;
	}

	@Override
	public void setReportDir(File outputDir) {
		this.outputDir = outputDir;
	}

	@Override
	public void setApplicationTitle(String applicationTitle) {
		this.applicationTitle = applicationTitle;
	}

	@Override
	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	@Override
	public void setTestName(String testName) {
		this.testName = testName;
	}

	@Override
	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	@Override
	public File getReportDir() {
		return outputDir;
	}
}
