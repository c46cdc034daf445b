package com.torlelin.device;

import static org.junit.Assert.*;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.qtpaddin.QtpAddinController;
import com.torlelin.image.agent.android.adb.screen.injector.DeviceInjector;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.JSResult;

import imagestudio.model.AppSettings;

import java.awt.Rectangle;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebElement;

/** The web scripts that HybridWebElement composes, run in a page as a device's web view runs them. */
public class HybridWebScriptsTest {

	/** A device whose web view is an HtmlUnit page: Android scripts report through a "see:" prompt, the others by their last value. */
	static class PageDevice extends AndroidAppDevice {
		final HtmlPage page;
		String seen;
		String firstAnswer;

		PageDevice(HtmlPage page) {
			super(new DeviceInfoImpl("agent-test", "web-serial-1", DeviceType.ANDROID));
			this.page = page;
			page.getWebClient().setPromptHandler((p, message, def) -> {
				seen = message.startsWith("see:") ? message.substring(4) : seen;
				return null;
			});
		}

		@Override
		public synchronized String getElementText(WebElement webView, int ms, String js, long timeout) {
			seen = null;
			Object last = page.executeJavaScript(js).getJavaScriptResult();
			String answer = seen != null ? seen : String.valueOf(last);
			if (firstAnswer == null) {
				firstAnswer = answer;
			}
			return answer;
		}

		@Override
		public int getDisplayRotation() {
			return 3; // the web view timeout: 1 ms for the first dump chunk, so the rest comes as stubs
		}
	}

	private WebClient client;

	@BeforeClass
	public static void startWithoutALocalAdb() {
		AppConfig.isEnabled = false;
		ImageStudioConfiguration.initWithProgramName("agent-test");
	}

	@Before
	public void openClient() {
		client = new WebClient();
	}

	@After
	public void closeClient() {
		client.close();
	}

	private HtmlPage page(String body) throws Exception {
		MockWebConnection web = new MockWebConnection();
		URL url = new URL("http://agent-test.invalid/page.html");
		web.setResponse(url, "<html><head><title>t</title></head><body>" + body + "</body></html>");
		client.setWebConnection(web);
		return (HtmlPage) client.getPage(url);
	}

	private PageDevice open(String body) throws Exception {
		return new PageDevice(page(body));
	}

	@Test
	public void dumpOfAndroidWebViewIsCompletedFromItsStubsAndSearchedByXPath() throws Exception {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			rows.append("<div class='row'><span>item ").append(i).append("</span></div>");
		}
		PageDevice device = open(rows + "<form><input id='q' type='text' placeholder='Search'></form><a href='/buy'>Buy</a>");

		String dump = HybridWebElement.fetchWebDump(device, (WebElement) null, false, null, null);

		assertTrue("the first chunk leaves elements as stubs", device.firstAnswer.contains("\"__s4un__\":"));
		WebDump wd = new WebDump(dump, 0, 200, 360, 640, DeviceType.ANDROID, null);
		DeviceUiNode screen = new DeviceUiNode(null, "agent-test");
		new ElementTree(screen).attach(wd, new Rectangle(0, 0, 360, 640));
		UiNode[] field = XPathUtils.selectElements("//*[@nodeName='INPUT' and @id='q']", screen, false, false);
		assertEquals(1, field.length);
		assertEquals("text", field[0].getPropertyValue("type"));
		assertEquals("Search", field[0].getPropertyValue("placeholder"));
		assertEquals(1, XPathUtils.selectElements("//*[@nodeName='A' and @href='/buy' and @text='Buy']", screen, false, false).length);
		assertEquals(1, XPathUtils.selectElements("//*[@nodeName='SPAN' and @text='item 149']", screen, false, false).length);
	}

	@Test
	public void textIsTypedIntoFieldFoundByIdAndMissingElementFails() throws Exception {
		PageDevice device = open("<input id='q' type='text'><input id='q2' type='text'>");
		HybridWebElement field = new HybridWebElement(device, "id", "q2", 0, null, false);
		field.setChrome(true);

		JSResult typed = field.sendKeysReturnResult("it's \"agent-test\"");

		assertTrue(typed.isSucceed());
		assertEquals("it's \"agent-test\"", device.page.executeJavaScript("document.getElementById('q2').value").getJavaScriptResult());
		assertEquals("it's \"agent-test\"", field.getAttribute("value"));
		JSResult missing = new HybridWebElement(device, "id", "nothing", 0, null, false).sendKeysReturnResult("x");
		assertFalse(missing.isSucceed());
		assertEquals("element not found", missing.getMessage());
	}

	@Test
	public void propertyIsSetToAValueWithADollarSign() throws Exception {
		// an app's web view, not the browser
		PageDevice device = new PageDevice(page("<input id='q' type='text'>")) {
			@Override
			public boolean isChromeInForeground() {
				return false;
			}
		};

		JSResult set = new HybridWebElement(device, "id", "q", 0, null, false).setProperty("id=q", "value", "$5 off");

		assertTrue(set.isSucceed());
		assertEquals("$5 off", device.page.executeJavaScript("document.getElementById('q').value").getJavaScriptResult());
	}

	/**
	 * A device whose web view is an HtmlUnit page that runs the javascript: URL the device composes
	 * (the answer comes as a "see:" prompt), over a 1080x1920 native screen with no elements.
	 */
	static class WebViewDevice extends AndroidAppDevice {
		final HtmlPage page;
		String seen;

		WebViewDevice(HtmlPage page) {
			super(new DeviceInfoImpl("web-serial-2", "web-serial-2", DeviceType.ANDROID));
			setState(DeviceStatus.Ready);
			this.page = page;
			page.getWebClient().setPromptHandler((p, message, def) -> {
				seen = message.startsWith("see:") ? message.substring(4) : seen;
				return null;
			});
		}

		/** No adb and no automator: the page is the device. */
		@Override
		protected void initNativeConnection(DeviceInfoImpl deviceInfo) {
		}

		@Override
		DeviceInjector getInjectorLazily(boolean connect) {
			return null;
		}

		@Override
		public UiNode getFrame2(boolean recursive) {
			DeviceUiNode root = new DeviceUiNode(null, "web-serial-2");
			root.setBounds(getScreenBounds());
			return root;
		}

		@Override
		public Rectangle getScreenBounds() {
			return new Rectangle(0, 0, 1080, 1920);
		}

		@Override
		public String getElementAttribute(String attribute, String url, WebElement webView) {
			seen = null;
			page.executeJavaScript(url);
			return seen;
		}

		@Override
		public boolean isChromeInForeground() {
			return false;
		}

		@Override
		public WebElement findWebView(String type, int index, String url, ViewNode node) {
			return new RemoteWebElement() {
				@Override
				public Point getLocation() {
					return new Point(0, 200);
				}

				@Override
				public Dimension getSize() {
					return new Dimension(1080, 1720);
				}
			};
		}
	}

	/** The add-in finds a web test object in the page by its description (the in-page library is loaded on first use); the object answers its description and properties. */
	@Test
	public void addinWebObjectInThePageAnswersItsDescription() throws Exception {
		AppSettings.getInstance().setProject(Project.openProject(Files.createTempDirectory("agent-test").toFile()));
		WebViewDevice device = new WebViewDevice(page("<form><input id='q' name='query' type='text' value='alice'><input type='submit' value='Go'></form>"));
		DeviceManager.getInstance().addDevice(device);
		DeviceRegistry.getInstance().addDevice(device);
		// the start's licence check (refused here) and screen ports, then the window that opening the device shows
		com.torlelin.licenseutil.LicenseManager.getInstance().validate(false);
		DeviceTypeRegistry.registerAll();
		Dialogs.getInstance().openDeviceWindow(device);
		QtpAddinController addin = QtpAddinController.getInstance();

		Map<String, ?> found = addin.ITestable_FindObjectId("<Element type=\"MDriver\"><Element type=\"MDevice\"><Property name=\"Serial Number\" value=\"web-serial-2\"/>"
				+ "<Element type=\"MWebEdit\"><Property name=\"micclass\" value=\"MWebEdit\"/><Property name=\"name\" value=\"query\"/></Element></Element></Element>");
		assertEquals(found.toString(), "true", found.get("status"));
		String id = (String) found.get("id");
		String description = (String) addin.ITestable_BuildDescription(id).get("xml");
		assertTrue(description, description.contains("<Element type=\"MWebEdit\" name=\"q\"><Property name=\"name\" value=\"query\""));
		assertArrayEquals(new Object[] { "alice", "q" }, (Object[]) addin.ITestable_GetProperties(id, new Object[] { "value", "html id" }).get("array"));
		assertEquals("true", addin.ITestable_Run(id, "FORCE_Set", new Object[] { "bob" }).get("status"));
		assertEquals("bob", device.page.executeJavaScript("document.getElementById('q').value").getJavaScriptResult());
	}

	/** Page text holds quotes: a web object is found by a value with quotes, and Set types a value with quotes. */
	@Test
	public void addinWebObjectIsFoundAndSetWithQuotes() throws Exception {
		AppSettings.getInstance().setProject(Project.openProject(Files.createTempDirectory("agent-test").toFile()));
		WebViewDevice device = new WebViewDevice(page("<form><input id='q' name='query' type='text'><input type='submit' value='Say \"Hi\"'></form>"));
		DeviceManager.getInstance().addDevice(device);
		DeviceRegistry.getInstance().addDevice(device);
		com.torlelin.licenseutil.LicenseManager.getInstance().validate(false);
		DeviceTypeRegistry.registerAll();
		Dialogs.getInstance().openDeviceWindow(device);
		QtpAddinController addin = QtpAddinController.getInstance();
		String inDevice = "<Element type=\"MDriver\"><Element type=\"MDevice\"><Property name=\"Serial Number\" value=\"web-serial-2\"/>";

		Map<String, ?> button = addin.ITestable_FindObjectId(inDevice + "<Element type=\"MWebButton\"><Property name=\"value\" value=\"Say &quot;Hi&quot;\"/></Element></Element></Element>");
		assertEquals(button.toString(), "true", button.get("status"));
		String field = (String) addin.ITestable_FindObjectId(inDevice + "<Element type=\"MWebEdit\"><Property name=\"name\" value=\"query\"/></Element></Element></Element>").get("id");
		assertEquals("true", addin.ITestable_Run(field, "FORCE_Set", new Object[] { "6\" tall" }).get("status"));
		assertEquals("6\" tall", device.page.executeJavaScript("document.getElementById('q').value").getJavaScriptResult());
	}
}
