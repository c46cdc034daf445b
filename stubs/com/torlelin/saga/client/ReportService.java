/*
 * Stand-in for com.torlelin.saga.client.ReportService (the JSON report library, not on Maven
 * Central). Each report started here collects its steps, device and extra information and the
 * device's screen frames in memory; generateReport writes it into a folder as report.json, with
 * the frames as PNG files under images/ (named by their time), and forgets it.
 */
package com.torlelin.saga.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torlelin.saga.impl.JsonStepReportDto;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ReportService {
	private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	private final Map<String, JsonReportData> reports = new ConcurrentHashMap<>();
	private volatile boolean closed = false;

	private static class JsonReportData {
		final String name;
		final long startTime = System.currentTimeMillis();
		final List<JsonStepReportDto> steps = new ArrayList<>();
		final Map<String, String> deviceInfo = new LinkedHashMap<>();
		final Map<String, String> extraInfo = new LinkedHashMap<>();
		final transient Map<Long, byte[]> images = new LinkedHashMap<>();
		final List<String> imageFiles = new ArrayList<>();

		JsonReportData(String name) {
			this.name = name;
		}
	}

	ReportService() {
	}

	/** Opens a report and returns its id. */
	public String startReport(String name) {
		checkOpen();
		String id = UUID.randomUUID().toString();
		reports.put(id, new JsonReportData(name));
		return id;
	}

	public void addReportStepInfo(String reportId, JsonStepReportDto step) {
		JsonReportData report = get(reportId);
		synchronized (report) {
			report.steps.add(step);
		}
	}

	public void addReportDeviceInfo(String reportId, Map<String, String> deviceInfo) {
		JsonReportData report = get(reportId);
		synchronized (report) {
			report.deviceInfo.putAll(deviceInfo);
		}
	}

	public void addReportExtraInfo(String reportId, Map<String, String> extraInfo) {
		JsonReportData report = get(reportId);
		synchronized (report) {
			report.extraInfo.putAll(extraInfo);
		}
	}

	/** Adds a PNG frame taken at the given time (ms); a later frame of the same time replaces it. */
	public void addImage(String reportId, byte[] png, long timestamp) {
		JsonReportData report = get(reportId);
		synchronized (report) {
			report.images.put(timestamp, png);
		}
	}

	/** Writes the report into the folder (created when missing) and forgets it. */
	public void generateReport(String reportId, String folderPath) {
		JsonReportData report = get(reportId);
		File folder = new File(folderPath);
		try {
			synchronized (report) {
				File imageFolder = new File(folder, "images");
				Files.createDirectories(imageFolder.toPath());
				for (Map.Entry<Long, byte[]> image : report.images.entrySet()) {
					String fileName = image.getKey() + ".png";
					Files.write(new File(imageFolder, fileName).toPath(), image.getValue());
					report.imageFiles.add("images/" + fileName);
				}
				try (Writer out = Files.newBufferedWriter(new File(folder, "report.json").toPath(), StandardCharsets.UTF_8)) {
					gson.toJson(report, out);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not write the report into " + folder, e);
		}
		reports.remove(reportId);
	}

	/** Ends the service: reports not generated are dropped and no report can be started. */
	public void close() {
		closed = true;
		reports.clear();
	}

	private JsonReportData get(String reportId) {
		JsonReportData report = reports.get(reportId);
		if (report == null) {
			throw new IllegalArgumentException("No open report " + reportId);
		}
		return report;
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("The report service is closed");
		}
	}
}
