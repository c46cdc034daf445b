package com.torlelin.image.agent.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JsonReportWritingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Map<String, Object> step(String logLine, boolean status, String error) {
		Map<String, Object> m = new HashMap<>();
		m.put("logLine", logLine);
		m.put("status", status);
		m.put("scenarioIndex", 1);
		m.put("startTime", new Date(1000));
		m.put("endTime", new Date(4500));
		if (error != null) {
			m.put("errorMessage", error);
		}
		return m;
	}

	/** Reporters are made and fed as the reporting logic does: by type name, folder, test name, steps, generate. */
	@Test
	public void requestedJsonReportWritesStepsAndNamesFirstFailure() throws Exception {
		List<ReportSink> reporters = ReporterRegistry.getInstance().createReporters("nosuch, json");
		assertEquals(1, reporters.size());
		ReportSink report = reporters.get(0);
		File folder = new File(tmp.getRoot(), "run1");
		report.setReportFolder(folder);
		report.setTestName("Login");
		report.setStatus(true);
		assertEquals(1, report.addStep(step("Click Login", true, null), null, new Date(), null, "Login"));
		assertEquals(2, report.addStep(step("Click OK", false, "Element not found"), null, new Date(), null, "Login"));
		report.addStep(step("Click Cancel", false, "other"), null, new Date(), null, "Login");

		assertEquals(folder.getPath(), report.generateReport());
		String json = new String(Files.readAllBytes(new File(folder, "report.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(json, json.contains("Click Login") && json.contains("Click OK") && json.contains("Failed"));
		assertEquals("2:Click OK", report.getFailedStepName());
		assertEquals("Element not found", report.getFailedErrorMessage());
	}
}
