package com.torlelin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

public class NativeDumpXPathTest {

	private static String view(String cls, String extra, int x, int y, int w, int h) {
		return "{\"class\":\"" + cls + "\"," + extra + "\"accessibilityFrame\":{\"origin\":{\"x\":" + x + ",\"y\":" + y
				+ "},\"size\":{\"width\":" + w + ",\"height\":" + h + "}}";
	}

	private static final String DUMP = "{\"subviews\":[" + view("UIWindow", "", 0, 0, 320, 480) + ",\"subviews\":["
			+ view("UILabel", "\"text\":\"Title\",", 10, 10, 100, 20) + "},"
			+ view("UIButton", "\"text\":\"OK\",\"accessibilityIdentifier\":\"okButton\",", 20, 400, 80, 30) + "},"
			+ view("UILabel", "", 20, 900, 80, 30) + "}]}," + view("UIWindow", "\"isHidden\":\"1\",", 0, 0, 320, 480)
			+ ",\"subviews\":[" + view("UIView", "", 0, 0, 10, 10) + "}]}]}";

	/** Builds the node tree of a dump the way the iOS controller's getFrame2 does. */
	private static DeviceUiNode frame() {
		UIElement[] windows = new Gson().fromJson(new JsonParser().parse(DUMP).getAsJsonObject().get("subviews"),
				UIElement[].class);
		RectangleMapper mapper = new RotatingScaleTransform(2, true, new Dimension(640, 960), false, "8.0");
		DeviceUiNode root = new DeviceUiNode(null, mapper, DUMP);
		root.setIgnored(true);
		for (UIElement window : windows) {
			root.addChild(new NativeElementNode(window, root, mapper, DUMP));
		}
		NativeElementNode.propagateHidden(root, false);
		NativeElementNode.updateOnScreen(root, new Rectangle(0, 0, 640, 960));
		return root;
	}

	@Test
	public void xpathFindsButtonOfNativeDumpWithMappedBounds() {
		DeviceUiNode root = frame();
		UiNode[] found = XPathUtils.selectElements("//*[@text='OK']", root, false, false);
		assertEquals(1, found.length);
		assertEquals("okButton", found[0].getPropertyValue("accessibilityIdentifier"));
		assertEquals(new Rectangle(40, 800, 160, 60), found[0].getBounds());
		assertEquals(2, XPathUtils.selectElements("//*[@text]", root, false, false).length);
	}

	@Test
	public void viewsUnderHiddenWindowAndBelowScreenAreMarked() {
		DeviceUiNode root = frame();
		UiNode[] underHidden = XPathUtils.selectElements("//*[@parentHidden='true']", root, false, false);
		assertEquals(1, underHidden.length);
		assertEquals("UIView", underHidden[0].getPropertyValue("class"));
		UiNode[] offScreen = XPathUtils.selectElements("//*[@class][@onScreen='false']", root, false, false);
		assertEquals(1, offScreen.length);
		assertEquals(new Rectangle(40, 1800, 160, 60), offScreen[0].getBounds());
	}

	@Test
	public void malformedXPathIsTheUsersError() {
		try {
			XPathUtils.selectElements("//*[@text='OK'", frame(), false, false);
			fail("no error for a malformed XPath");
		} catch (InternalException e) {
			assertEquals(InternalException.USER_INPUT_ERROR, e.getCauseId());
		}
	}
}
