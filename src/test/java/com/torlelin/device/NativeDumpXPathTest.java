package com.torlelin.device;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

public class NativeDumpXPathTest {

	private static String frame(int x, int y, int w, int h) {
		return "\"accessibilityFrame\":{\"origin\":{\"x\":" + x + ",\"y\":" + y + "},\"size\":{\"width\":" + w
				+ ",\"height\":" + h + "}}";
	}

	private static final String DUMP = "{\"subviews\":[{\"class\":\"UIWindow\"," + frame(0, 0, 320, 480)
			+ ",\"subviews\":[{\"class\":\"UILabel\",\"text\":\"Title\"," + frame(10, 10, 100, 20)
			+ "},{\"class\":\"UIButton\",\"text\":\"OK\",\"accessibilityIdentifier\":\"okButton\"," + frame(20, 400, 80, 30)
			+ "}]}]}";

	/** The dump is built into a node tree the way the iOS controller does, then searched by XPath. */
	@Test
	public void xpathFindsButtonOfNativeDumpWithMappedBounds() {
		UIElement[] windows = new Gson().fromJson(new JsonParser().parse(DUMP).getAsJsonObject().get("subviews"),
				UIElement[].class);
		RectangleMapper mapper = new RotatingScaleTransform(2, true, new Dimension(640, 960), false, "8.0");
		DeviceUiNode root = new DeviceUiNode(null, mapper, DUMP);
		root.setIgnored(true);
		for (UIElement window : windows) {
			root.addChild(new NativeElementNode(window, root, mapper, DUMP));
		}

		UiNode[] found = XPathUtils.selectElements("//*[@text='OK']", root, false, false);
		assertEquals(1, found.length);
		assertEquals("okButton", found[0].getPropertyValue("accessibilityIdentifier"));
		assertEquals(new Rectangle(40, 800, 160, 60), found[0].getBounds());
		assertEquals(2, XPathUtils.selectElements("//*[@text]", root, false, false).length);
	}
}
