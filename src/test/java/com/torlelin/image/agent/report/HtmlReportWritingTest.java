package com.torlelin.image.agent.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlReportWritingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The html reporter writes its page with the shipped styles, scripts and images beside it. */
	@Test
	public void htmlReportWritesPageWithStepImageAndStaticFiles() throws Exception {
		List<ReportSink> reporters = ReporterRegistry.getInstance().createReporters("html");
		assertEquals(1, reporters.size());
		ReportSink report = reporters.get(0);
		File folder = new File(tmp.getRoot(), "run1");
		report.setReportFolder(folder);
		report.setTestName("Login");
		File shot = tmp.newFile("step1.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", shot);
		Map<String, Object> m = new HashMap<>();
		m.put("logLine", "Click Login");
		m.put("status", false);
		m.put("scenarioIndex", 1);
		m.put("outFile", shot.getPath());
		report.addStep(m, null, new Date(), null, "Login");

		assertEquals(folder.getPath(), report.generateReport());
		String page = new String(Files.readAllBytes(new File(folder, "index.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Click Login") && page.contains("class=\"fail\"") && page.contains("images/step1.png"));
		for (String name : new String[] { "images/step1.png", "images/logo.jpg", "css/style.css", "js/jquery.js",
				"js/jquery.lightbox-0.5.min.js", "report.xml" }) {
			assertTrue(name, new File(folder, name).isFile());
		}
	}
}
