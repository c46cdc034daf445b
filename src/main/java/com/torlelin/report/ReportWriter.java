/*
 * Renders report models to HTML files through a Velocity template engine. The constructor sets up
 * one engine and one context that last as long as the writer. Each render call loads a template by
 * name from the template directory, puts each report into that shared context under the key
 * "report", and merges the template into a file under reportDir. Any failure, checked or not,
 * reaches the caller unwrapped through rethrow.
 */
package com.torlelin.report;

import com.torlelin.report.model.MultiDeviceReport;
import com.torlelin.report.model.Report;

import com.torlelin.appconfig.AppConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public final class ReportWriter {
	public VelocityEngine engine = new VelocityEngine();
	public VelocityContext context;

	public String reportDir;
	private String templateDir;

	public ReportWriter(String templateDir, String outputDir) {
		this.templateDir = templateDir;
		this.reportDir = outputDir;
		// Must come before engine.init(), because template names passed to getTemplate are
		// resolved against this directory.
		engine.setProperty("file.resource.loader.path", this.templateDir);
		String path = AppConfiguration.getDataDir() + File.separator + "velocity.log";
		engine.setProperty("runtime.log", new File(path).getAbsolutePath());
		engine.init();
		context = new VelocityContext();
		// Templates can call the static helpers of these two classes through the context.
		context.put("StringUtils", StringUtils.class);
		context.put("StringEscapeUtils", StringEscapeUtils.class);
	}

	public final void renderReports(String templateFile, String reportFile, Report... reports) {
		File file;
		try {
			Template template = engine.getTemplate(templateFile);
			// Example: with reportFile null and reportDir "out", the file is out/index.html,
			// joined with the platform's separator.
			String outputFile = "index.html";
			if (reportFile != null)
				outputFile = reportFile;
			for (Report r : reports) {
				context.put("report", r);
				file = new File(reportDir + File.separator + outputFile);
				if (file.exists())
					file.delete();
				try (FileWriter w = new FileWriter(file)) {
					template.merge(context, w);
				}
			}
		} catch (Throwable t) {
			// rethrow always throws, so this throw never runs; it only lets the compiler see that
			// the method ends here.
			throw rethrow(t);
		}
	}

	public final void renderMultiDeviceReports(List<MultiDeviceReport> multiReports, String templateFile) {
		File file;
		try {
			Template template = engine.getTemplate(templateFile);
			String outputFile = "index.html";
			for (MultiDeviceReport single : multiReports) {
				context.put("report", single);
				file = new File(reportDir + File.separator + outputFile);
				if (file.exists())
					file.delete();
				try (FileWriter w = new FileWriter(file)) {
					template.merge(context, w);
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows any throwable unchecked, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
