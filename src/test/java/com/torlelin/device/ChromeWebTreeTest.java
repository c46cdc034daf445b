package com.torlelin.device;

import static org.junit.Assert.*;

import com.torlelin.Headless;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.DumpCodeLocs;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ImageDomain;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.xpath.NodeTree;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.NoOpProgressMonitor;

import imagestudio.RecordDialog;
import imagestudio.model.AppSettings;
import imagestudio.model.ProjectManager;
import imagestudio.model.ProjectModel;
import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptRecorder;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * ChromePageTest's page, in Chrome (a headless Chromium) on a phone that the agent, started from just
 * behind the licence check, found on an adb host: the agent's web dump, the spy's tree, which hangs
 * the page under the screen's native tree, and a tap on the page recorded with the studio's Record action.
 */
public class ChromeWebTreeTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static FakeAdbHost phones;
	private static AndroidAppDevice device;
	private static ChromePageTest page = new ChromePageTest();

	@BeforeClass
	public static void openThePageOnAPhone() throws Exception {
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		phones = new FakeAdbHost(tmp.getRoot());
		phones.add("chrome-1");
		phones.answers.put("foregroundPackage", "com.android.chrome");
		// Chrome shows the page in a web view under its toolbar
		String screen = "{\"index\":0,\"class\":\"android.widget.FrameLayout\",\"bounds\":\"[0,0][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
				+ "{\"index\":0,\"class\":\"android.widget.FrameLayout\",\"bounds\":\"[0,200][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
				+ "{\"index\":0,\"class\":\"android.webkit.WebView\",\"bounds\":\"[0,200][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
				+ "{\"index\":0,\"class\":\"android.view.View\",\"bounds\":\"[0,200][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":[]}]}]}]}";
		// the automator app answers both of its dumps, the single window and the list of windows
		phones.answers.put("newDump", screen);
		phones.answers.put("richDump", "[" + screen + "]");
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String[] args = { "-app", "agent.port=" + port, "-app", "default.android.screenshooter=uiautomator" };
		AgentFlags.headless = true;
		Headless.parseArgs(args);
		Headless.applyAppArgs(args);
		LicenseManager.getInstance().validate(false);
		DeviceBootstrap.init();
		ControllerManager.getInstance().init();
		device = (AndroidAppDevice) phones.device("chrome-1");
		page.openPage();
		device.chromeClient = page.tabs;
	}

	@AfterClass
	public static void closeThePage() throws Exception {
		page.closeChromium();
		// the recording converter writes the screens it keeps beside the working directory
		for (ProjectModel capture : ProjectManager.getInstance().models) {
			capture.originator.delete();
		}
	}

	@Test(timeout = 180000)
	public void webDumpAndSpyTreeHoldThePageElements() throws Exception {
		// the session's device, as setDevice sets it once the device's licence check passes (here it refuses)
		Controller session = new Controller("clientID:web-tree");
		session.setDeviceName(device.getFullName());
		String dump = String.valueOf(session.getVisualDump("web").get("text"));
		for (String[] count : new String[][] { { "a", "2" }, { "input", "2" }, { "select", "1" }, { "button", "2" } }) {
			assertEquals(dump, count[1], XPathFactory.newInstance().newXPath().evaluate("count(/*/html/body/" + count[0] + ")", new InputSource(new StringReader(dump))));
		}

		ViewNode screenTree = device.getDump(DumpCodeLocs.getDefault());
		NodeTree spy = new NodeTree(screenTree);
		ChromeWebElement.dumpChromeWebView(device, spy, screenTree, NoOpProgressMonitor.getInstance());
		assertEquals(2, XPathService.getInstance().findElements("//a", spy.getRoot(), false, false).length);
		assertEquals(0, XPathService.getInstance().findElements("//textarea", spy.getRoot(), false, false).length);
	}

	/** Recording goes on with the page open now ("Continue Web"); the link Top stands at (486,9) of the page, 200 below the screen's top. */
	@Test(timeout = 180000)
	public void aRecordedTapOnALinkNamesIt() throws Exception {
		// the device's window, as opening the device shows it once the device's licence check passes (here it refuses)
		Dialogs.getInstance().openDeviceWindow(device);
		new Thread(() -> ScriptRecorder.getInstance().actionPerformed(null)).start();
		List<RecordDialog> dialogs = new ArrayList<>();
		while (dialogs.isEmpty()) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof RecordDialog && window.isShowing()) {
					dialogs.add((RecordDialog) window);
				}
			}
		}
		SwingUtilities.invokeAndWait(() -> {
			JPanel fields = (JPanel) dialogs.get(0).getContentPane().getComponent(0);
			((JComboBox<?>) fields.getComponent(1)).setSelectedItem(device);
			((JComboBox<?>) fields.getComponent(3)).setSelectedItem(RecordDialog.CONTINUE_WEB);
			dialogs.get(0).getRootPane().getDefaultButton().doClick();
		});
		while (!ScriptRecorder.getInstance().isRecording()) {
			Thread.sleep(100);
		}
		// the window shows the device's frame scaled; the panel's point of the device's 498,217
		ScreenImagePanel screen = (ScreenImagePanel) device.getDeviceWindow().getDeviceScreen();
		while (screen.image == null) {
			Thread.sleep(100);
		}
		int x = (int) Math.ceil(498 * screen.zoom), y = (int) Math.ceil(217 * screen.zoom);
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, now + 100, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		// the tap is recorded before the phone is told to lift the touch
		phones.expect("chrome-1", "touchUp [\"" + (int) (x / screen.zoom) + "\",\"" + (int) (y / screen.zoom) + "\"]");
		File project = tmp.newFolder("project");
		AppSettings.getInstance().setProject(Project.openProject(project));
		AppSettings.getInstance().addDomain(new ImageDomain(new File(project, "shop.xml"), "shop", new ArrayList<>(), null));
		ScriptRecorder.getInstance().stopRecording();

		List<ScriptStep> steps = ScenarioUpdater.getInstance().scenario.steps;
		assertEquals("Top", steps.get(steps.size() - 1).arguments.get(1).getValue());
		assertEquals("Top", AppSettings.getInstance().currentDomain.getObjectsNamed("Top").get(0).getWebIdentifier("text"));
	}
}
