package com.torlelin.device;

import static org.junit.Assert.*;

import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import java.awt.Rectangle;

import org.junit.Test;

/** The page dump that the dump script gives back becomes web nodes of the element tree that XPath queries search. */
public class WebDumpXPathTest {
	private static String el(String props, int x, int y, int w, int h, String children) {
		return "{" + props + "\"x\":" + x + ",\"y\":" + y + ",\"w\":" + w + ",\"h\":" + h + ",\"c\":[" + children + "]}";
	}

	// a page 720 wide: a text field, an iframe scrolled down by 50 holding a link, and a button below the screen
	private static final String DUMP = el("\"nN\":\"#document\",", 0, 0, 720, 1280, el("\"nN\":\"BODY\",", 0, 0, 720, 1280,
			el("\"nN\":\"INPUT\",\"id\":\"q\",\"elementType\":\"text\",\"hid\":\"false\",", 20, 100, 200, 40, "") + ","
					+ el("\"nN\":\"IFRAME\",\"id\":\"frame\",\"scrollTop\":50,", 0, 400, 720, 300,
							el("\"nN\":\"A\",\"text\":\"Buy\",\"anchor\":\"/buy\",\"parentIframeId\":\"frame\",", 10, 60, 100, 20, ""))
					+ "," + el("\"nN\":\"BUTTON\",\"text\":\"Far\",", 0, 3000, 100, 40, "")));

	/** Attaches the dump of a web view at (0,200), 360 points wide, the way a device's hierarchy view does. */
	private static UiNode tree() {
		DeviceUiNode screen = new DeviceUiNode(null, "agent-test");
		new ElementTree(screen).attach(new WebDump(DUMP, 0, 200, 360, 640, DeviceType.ANDROID, null), new Rectangle(0, 0, 360, 640));
		return screen;
	}

	@Test
	public void xpathFindsWebFieldWithBoundsScaledIntoTheScreen() {
		UiNode[] found = XPathUtils.selectElements("//*[@nodeName='INPUT' and @id='q']", tree(), false, false);
		assertEquals(1, found.length);
		assertEquals(new Rectangle(10, 250, 100, 20), found[0].getBounds());
		assertEquals("text", found[0].getPropertyValue("type"));
	}

	@Test
	public void elementInScrolledIframeCarriesItsFrameAndPageCoordinates() {
		UiNode root = tree();
		UiNode[] links = XPathUtils.selectElements("//*[@iframeId='frame']", root, false, false);
		assertEquals(1, links.length);
		assertEquals("Buy;__iframe_id=frame;", links[0].getPropertyValue("text"));
		// (10, 60) in the frame at (0, 400) scrolled by 50 is (10, 410) on the page, half that on the screen
		assertEquals(new Rectangle(5, 405, 50, 10), links[0].getBounds());
		UiNode[] off = XPathUtils.selectElements("//*[@nodeName='BUTTON'][@onScreen='false']", root, false, false);
		assertEquals(1, off.length);
	}
}
