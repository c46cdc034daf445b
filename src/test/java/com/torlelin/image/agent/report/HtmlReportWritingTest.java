package com.torlelin.image.agent.report;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DummyDevice;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.agent.Controller;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

public class HtmlReportWritingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Between a and c, in this order, the text holds b. */
	private static boolean inOrder(String text, String a, String b, String c) {
		int i = text.indexOf(a);
		int j = text.indexOf(b, Math.max(i, 0));
		return i >= 0 && j > i && text.indexOf(c, j) > j;
	}

	/**
	 * A client's run as the agent reports it (set reporter, steps, one failed, one captured screen,
	 * generate): the screen stands beside its step in index.html and report.json, the reports
	 * folder gets its summary page, and the PDF of the page shows it.
	 */
	@Test
	public void agentRunReportShowsStepImageSummaryAndPdf() throws Exception {
		// the summary of the default reports folder is written under the user's home
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		DummyDevice device = new DummyDevice("report-phone") {
			@Override
			public Screen getScreen(boolean forceStartWithoutDictionary) {
				return new DeviceScreen(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), 0, this);
			}
		};
		device.setState(DeviceStatus.Ready);
		DeviceManager.getInstance().addDevice(device);
		// each command starts with a fresh status, as the XML-RPC server runs it
		Controller agent = new Controller("clientID:html-report-test");
		File reports = tmp.newFolder("reports");
		agent.initCommandParams();
		agent.setReporter("html, json", reports.getPath(), "Login");
		agent.setDeviceName(device.getFullName());
		agent.initCommandParams();
		agent.report("Open app", true);
		agent.initCommandParams();
		agent.capture("Shot");
		agent.initCommandParams();
		agent.report("Click OK", false);
		agent.initCommandParams();
		File folder = new File(String.valueOf(agent.generateReport(false).get("text")));

		String page = read(new File(folder, "index.html"));
		assertTrue(page, inOrder(page, "Shot", "images/0.PNG", "Click OK") && page.contains("class=\"fail\""));
		for (String name : new String[] { "images/0.PNG", "images/logo.jpg", "css/style.css", "js/jquery.js",
				"js/jquery.lightbox-0.5.min.js", "report.xml" }) {
			assertTrue(name, new File(folder, name).isFile());
		}
		String json = read(new File(folder, "report.json"));
		assertTrue(json, inOrder(json, "Shot", "0.PNG", "Click OK") && json.contains("Failed"));
		String summary = read(new File(reports, "index.html"));
		assertTrue(summary, inOrder(summary, folder.getName() + "/index.html", "Login", "Failed"));

		PdfReporter.renderPdf(new File(folder, "index.html"), folder.getAbsolutePath() + File.separator);
		try (PDDocument pdf = PDDocument.load(new File(folder, "index.pdf"))) {
			BufferedImage first = new PDFRenderer(pdf).renderImage(0);
			int dark = 0;
			for (int y = 0; y < first.getHeight(); y++) {
				for (int x = 0; x < first.getWidth(); x++) {
					dark += (first.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
				}
			}
			assertTrue("blank PDF page", dark > 500);
		}
	}

	/**
	 * A client that sets a reporter again before generating the report: the first test stands in
	 * the folder's summary with the time it ran.
	 */
	@Test
	public void reporterSetAgainRecordsTheFirstTestsDuration() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		Controller agent = new Controller("clientID:html-report-again");
		File reports = tmp.newFolder("reports");
		agent.initCommandParams();
		agent.setReporter("html", reports.getPath(), "First");
		Thread.sleep(1100);
		agent.initCommandParams();
		agent.setReporter("html", reports.getPath(), "Second");

		String summary = read(new File(reports, "index.html"));
		assertTrue(summary, inOrder(summary, "First", "Success", "1 Seconds"));
	}

	/**
	 * Tests run without a name are left out of a folder's history; a later client still finds the
	 * named tests recorded before them.
	 */
	@Test
	public void historyKeepsTestsRecordedBeforeUnnamedOnes() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		File reports = tmp.newFolder("reports");
		Controller agent = new Controller("clientID:html-report-unnamed");
		for (String name : new String[] { "Kept", null, null, "Last" }) {
			agent.initCommandParams();
			agent.setReporter("html", reports.getPath(), name);
		}
		Controller next = new Controller("clientID:html-report-next");
		next.initCommandParams();
		next.setReporter("html", reports.getPath(), "Next");

		String history = read(new File(reports, "reports.properties"));
		assertTrue(history, history.contains("=Kept"));
	}

	@Test
	public void reporterSetToAnotherFolderRecordsTheTestThere() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		ImageStudioConfiguration.initWithProgramName("agent-test");
		Controller agent = new Controller("clientID:html-report-folders");
		agent.initCommandParams();
		agent.setReporter("html", tmp.newFolder("first").getPath(), "One");
		File second = tmp.newFolder("second");
		agent.initCommandParams();
		agent.setReporter("html", second.getPath(), "Two");

		String history = read(new File(second, "reports.properties"));
		assertTrue(history, history.contains("=Two"));
	}
}
