package com.torlelin.device;

import static org.junit.Assert.*;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.utils.JSResult;

import java.awt.Rectangle;
import java.net.URL;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.WebElement;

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

	private PageDevice open(String body) throws Exception {
		MockWebConnection web = new MockWebConnection();
		URL url = new URL("http://agent-test.invalid/page.html");
		web.setResponse(url, "<html><head><title>t</title></head><body>" + body + "</body></html>");
		client.setWebConnection(web);
		return new PageDevice((HtmlPage) client.getPage(url));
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
}
