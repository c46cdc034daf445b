package com.torlelin.device;

import static org.junit.Assert.*;

import com.torlelin.Headless;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.DumpCodeLocs;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.xpath.NodeTree;
import com.torlelin.image.xpath.XPathService;
import com.torlelin.licenseutil.LicenseManager;
import com.torlelin.utils.NoOpProgressMonitor;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.xml.xpath.XPathFactory;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * The web element tree of ChromePageTest's page, in Chrome (a headless Chromium) on a phone that the
 * agent, started from just behind the licence check, found on an adb host: the agent's web dump and
 * the spy's tree, which hangs the page under the screen's native tree.
 */
public class ChromeWebTreeTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 180000)
	public void webDumpAndSpyTreeHoldThePageElements() throws Exception {
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		FakeAdbHost phones = new FakeAdbHost(tmp.getRoot());
		phones.add("chrome-1");
		phones.answers.put("foregroundPackage", "com.android.chrome");
		// Chrome shows the page in a web view under its toolbar
		String screen = "{\"index\":0,\"class\":\"android.widget.FrameLayout\",\"bounds\":\"[0,0][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
				+ "{\"index\":0,\"class\":\"android.webkit.WebView\",\"bounds\":\"[0,200][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":["
				+ "{\"index\":0,\"class\":\"android.view.View\",\"bounds\":\"[0,200][1080,1920]\",\"enabled\":true,\"visibleToUser\":true,\"child\":[]}]}]}";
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
		AndroidAppDevice device = (AndroidAppDevice) phones.device("chrome-1");
		ChromePageTest page = new ChromePageTest();
		page.openPage();
		try {
			device.chromeClient = page.tabs;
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
		} finally {
			page.closeChromium();
		}
	}
}
