package com.torlelin.device;

import static org.junit.Assert.*;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.adb.chrome.SocketChannelFactoryImpl;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ShellService;
import com.torlelin.device.chrome.AdbChromeTabController;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.WebElement;

/** A web page in the device's browser: a headless Chromium stands for Chrome on the device, its debugging port where adb's forward would be. */
public class ChromePageTest {
	private static final String CHROMIUM = "/usr/bin/chromium";
	private Path profile;
	private Process chromium;
	AdbChromeTabController tabs;

	@BeforeClass
	public static void startWithoutALocalAdb() {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@Before
	public void openPage() throws Exception {
		assertTrue(CHROMIUM + " is missing: the test needs Debian's chromium package", new File(CHROMIUM).canExecute());
		profile = Files.createTempDirectory("agent-test-chromium");
		Path page = Files.writeString(profile.resolve("page.html"), "<html><head><title>agent-test page</title></head><body>"
				+ "<input id='user' value='ann'><input id='pass' type='password'><select id='s'><option>one</option></select>"
				+ "<button>Go</button><button>Back</button><a href='#top'>Top</a><a href='#end'>End</a></body></html>");
		chromium = new ProcessBuilder(CHROMIUM, "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync", "--user-data-dir=" + profile,
				"--remote-debugging-port=0", page.toUri().toString()).redirectErrorStream(true).redirectOutput(profile.resolve("log").toFile()).start();
		// chromium writes the port it took, then lists the tab with the page's title once it is parsed
		long end = System.currentTimeMillis() + 60000;
		int port = 0;
		for (String list = ""; !list.contains("agent-test page"); Thread.sleep(200)) {
			if (!chromium.isAlive() || System.currentTimeMillis() > end) {
				fail("chromium did not open the page: " + Files.readString(profile.resolve("log")));
			}
			try {
				port = Integer.parseInt(Files.readAllLines(profile.resolve("DevToolsActivePort")).get(0));
				list = IOUtils.toString(new URL("http://127.0.0.1:" + port + "/json/list"), StandardCharsets.UTF_8);
			} catch (Exception notYet) {
			}
		}
		ShellService adb = (timeout, command, params) -> "";
		PortForwarder registry = (PortForwarder) Proxy.newProxyInstance(PortForwarder.class.getClassLoader(), new Class<?>[] {PortForwarder.class}, (p, m, a) -> null);
		tabs = new AdbChromeTabController("agent-test", port, new SocketChannelFactoryImpl(), 10000, registry, "chrome_devtools_remote", true, adb);
		assertTrue(tabs.waitForPageToLoad(10000));
	}

	@After
	public void closeChromium() throws Exception {
		if (tabs != null) {
			tabs.close();
		}
		if (chromium == null) {
			return;
		}
		// only chromium, the JVM's own child, is waited for: a killed helper stays a zombie until its new parent reaps it
		chromium.descendants().forEach(ProcessHandle::destroyForcibly);
		chromium.destroyForcibly().waitFor();
		FileUtils.deleteDirectory(profile.toFile());
	}

	@Test
	public void pageIsDumpedSearchedCountedAndReadThroughChrome() {
		// Chrome is in the foreground, while the device is not yet Open or Ready
		AndroidAppDevice device = new AndroidAppDevice(new DeviceInfoImpl("agent-test", "chrome-serial-1", DeviceType.ANDROID)) {
			{
				chromeClient = tabs;
			}

			@Override
			public boolean isChromeInForeground() {
				return true;
			}
		};
		assertTrue(device.isChrome());
		WebElement browser = device.findWebView(null, 0, null);

		String dump = HybridWebElement.fetchWebDump(device, browser, device.isChrome(), null, null);

		DeviceUiNode screen = new DeviceUiNode(null, "agent-test");
		new ElementTree(screen).attach(new WebDump(dump, 0, 0, 1080, 1920, DeviceType.ANDROID, null), new Rectangle(0, 0, 1080, 1920));
		UiNode[] inputs = XPathUtils.selectElements("//*[@nodeName='INPUT']", screen, false, false);
		assertEquals(2, inputs.length);
		assertEquals("user", inputs[0].getPropertyValue("id"));
		assertEquals(0, XPathUtils.selectElements("//*[@nodeName='TEXTAREA']", screen, false, false).length);
		HybridWebElement buttons = new HybridWebElement(device, "xpath", "//button", 0, browser, false);
		buttons.setChrome(device.isChrome());
		assertEquals(2, buttons.getElementCount());
		HybridWebElement user = new HybridWebElement(device, "id", "user", 0, browser, false);
		user.setChrome(device.isChrome());
		assertEquals("ann", user.getAttribute("value"));
	}
}
