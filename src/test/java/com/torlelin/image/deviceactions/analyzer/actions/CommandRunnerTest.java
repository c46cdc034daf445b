package com.torlelin.image.deviceactions.analyzer.actions;

import static org.junit.Assert.assertEquals;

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
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CommandRunnerTest {

	private static DeviceUiNode node(DeviceUiNode parent, Rectangle bounds, String text) {
		DeviceUiNode node = new DeviceUiNode(parent, "phone");
		node.properties.put("class", new NodeAttribute("class", "android.widget.TextView", false));
		node.properties.put("text", new NodeAttribute("text", text, false));
		node.setBounds(bounds);
		if (parent != null) {
			parent.addChild(node);
		}
		return node;
	}

	/** A click that fails, and whose element is gone from the screen on the second try, is not tried again. */
	@Test
	public void aSecondTryWhosePreparationFailsClicksNothing() {
		ImageStudioConfiguration.initWithProgramName("agent-test");
		final DeviceUiNode before = node(null, new Rectangle(0, 0, 1080, 1920), "Home");
		final DeviceUiNode ok = node(before, new Rectangle(100, 500, 400, 100), "OK");
		final DeviceUiNode after = node(null, new Rectangle(0, 0, 1080, 1920), "Settings");
		final AtomicInteger frames = new AtomicInteger();
		final AtomicInteger clicks = new AtomicInteger();
		DummyDevice device = new DummyDevice("phone") {
			@Override
			public UiNode getFrame2(boolean recursive) {
				return frames.getAndIncrement() == 0 ? before : after;
			}

			@Override
			public void clickElement(String gesture, int param1, int param2, int param3, int param4, boolean holdOver, int distance) {
				clicks.incrementAndGet();
				throw new RuntimeException("tap refused");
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
		click.parameters.put(ActionDataKey.ORIGINAL_CONSUMER, ok);
		click.execute();

		assertEquals(2, frames.get());
		assertEquals(1, clicks.get());
	}
}
