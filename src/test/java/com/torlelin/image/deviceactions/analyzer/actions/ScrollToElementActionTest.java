package com.torlelin.image.deviceactions.analyzer.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.DummyDevice;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ScrollToElementActionTest {

	private static DeviceUiNode node(DeviceUiNode parent, Rectangle bounds, String... attributes) {
		DeviceUiNode node = new DeviceUiNode(parent, "list-phone");
		for (int i = 0; i < attributes.length; i += 2) {
			node.properties.put(attributes[i], new NodeAttribute(attributes[i], attributes[i + 1], false));
		}
		node.setBounds(bounds);
		if (parent != null) {
			parent.addChild(node);
		}
		return node;
	}

	/** A click on an element below the screen, inside a list, first scrolls the list to it. */
	@Test
	public void aClickOnAnElementOutOfViewInAListScrollsTheListToIt() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
		final DeviceUiNode root = node(null, new Rectangle(0, 0, 1080, 1920), "class", "android.widget.FrameLayout");
		DeviceUiNode list = node(root, new Rectangle(0, 200, 1080, 2800), "class", "android.widget.ListView");
		DeviceUiNode far = node(list, new Rectangle(100, 2500, 400, 100), "class", "android.widget.TextView", "text", "Far");
		final List<List<Object>> scrolled = new ArrayList<List<Object>>();
		DummyDevice device = new DummyDevice("list-phone") {
			{
				deviceInfo = new DeviceInfoImpl("list-phone", "list-phone", DeviceType.ANDROID);
			}

			@Override
			public boolean scrollToElement(String listLocator, String elementLocator, int index) {
				scrolled.add(Arrays.asList(listLocator, elementLocator, index));
				return true;
			}

			@Override
			public UiNode getFrame2(boolean recursive) {
				return root;
			}

			@Override
			public Dimension getScreenBoundsSize() {
				return new Dimension(1080, 1920);
			}

			@Override
			public Screen getScreen(boolean force) {
				return new Screen() {
					public BufferedImage getImage() {
						return new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
					}

					public int getIndex() {
						return -1;
					}

					public long getTimestamp() {
						return 0;
					}
				};
			}
		};
		ClickCommand click = new ClickCommand();
		click.parameters.put(ActionDataKey.DEVICE, device);
		click.parameters.put(ActionDataKey.ORIGINAL_CONSUMER, far);
		click.parameters.put(ActionDataKey.SCROLLABLE_PARENTS_LIST, new ArrayList<UiNode>(Arrays.asList(list)));
		click.prepare(device);

		assertEquals(Arrays.asList(Arrays.asList("class=android.widget.ListView", "text=Far", 0)), scrolled);
		assertSame(far, click.parameters.get(ActionDataKey.CONSUMER));
	}
}
