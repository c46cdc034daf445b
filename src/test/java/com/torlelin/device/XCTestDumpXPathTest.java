package com.torlelin.device;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.appiphone.uinative.XCTestUIElement;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

/** The single-root dump of newer iOS devices, read the way the iOS device reads it, then searched by XPath. */
public class XCTestDumpXPathTest {

	private static String el(String cls, String extra, int x, int y, int w, int h) {
		return "{\"class\":\"" + cls + "\"," + extra + "\"accessibilityFrame\":{\"origin\":{\"x\":" + x + ",\"y\":" + y
				+ "},\"size\":{\"width\":" + w + ",\"height\":" + h + "}}}";
	}

	private static final String DUMP = "{\"class\":\"XCUIElementTypeApplication\",\"bundleId\":\"agent.test\","
			+ "\"accessibilityFrame\":{\"origin\":{\"x\":0,\"y\":0},\"size\":{\"width\":320,\"height\":480}},\"subviews\":["
			+ el("XCUIElementTypeTextField", "\"placeholder\":\"Search\",", 10, 10, 200, 30) + ","
			+ el("XCUIElementTypeTextField", "\"placeholder\":\"Name\",\"value\":\"abc\",", 10, 50, 200, 30) + ","
			+ el("XCUIElementTypeButton", "\"label\":\"OK\",", 20, 400, 80, 30) + ","
			+ el("XCUIElementTypeButton", "\"label\":\"More\",", 20, 900, 80, 30) + ","
			+ el("XCUIElementTypeOther", "\"visible\":false,\"subviews\":[" + el("XCUIElementTypeButton",
					"\"label\":\"Behind\",", 0, 100, 50, 50) + "],", 0, 100, 50, 50) + "]}";

	/** Builds the node tree as IosAppDevice.dumpElements and IosDeviceController.getFrame2 do. */
	private static DeviceUiNode frame() {
		XCTestUIElement dumped = new Gson().fromJson(new JsonParser().parse(DUMP), XCTestUIElement.class);
		UIElement[] elements = new UIElement[] { dumped.getAsUIElement() };
		RectangleMapper mapper = new RotatingScaleTransform(2, false, new Dimension(640, 960), false, "9.0");
		DeviceUiNode root = new DeviceUiNode(null, mapper, DUMP);
		root.setIgnored(true);
		for (UIElement element : elements) {
			root.addChild(new NativeElementNode(element, root, mapper, DUMP));
		}
		NativeElementNode.propagateHidden(root, false);
		NativeElementNode.updateOnScreen(root, new Rectangle(0, 0, 640, 960));
		NativeElementNode.markTopElements(root, !root.isAutomator);
		return root;
	}

	private static UiNode one(UiNode root, String xpath) {
		UiNode[] found = XPathUtils.selectElements(xpath, root, false, false);
		assertEquals(xpath, 1, found.length);
		return found[0];
	}

	@Test
	public void xpathFindsFieldsAndButtonsByTheirShownText() {
		DeviceUiNode root = frame();
		assertEquals("UIAButton", one(root, "//*[@text='OK']").getPropertyValue("class"));
		assertEquals(new Rectangle(40, 800, 160, 60), one(root, "//*[@text='OK']").getBounds());
		// an empty field shows its placeholder, a filled one its value
		assertEquals("Search", one(root, "//*[@class='UIATextField'][@y='20']").getPropertyValue("text"));
		assertEquals("abc", one(root, "//*[@class='UIATextField'][@y='100']").getPropertyValue("text"));
		assertEquals("Behind", one(root, "//*[@parentHidden='true']").getPropertyValue("text"));
	}

	@Test
	public void buttonBelowTheScreenIsNotOnTop() {
		DeviceUiNode root = frame();
		UiNode below = one(root, "//*[@text='More']");
		assertEquals("false", below.getPropertyValue("onScreen"));
		assertEquals("false", below.getPropertyValue("top"));
		assertEquals("true", one(root, "//*[@text='OK']").getPropertyValue("top"));
	}
}
