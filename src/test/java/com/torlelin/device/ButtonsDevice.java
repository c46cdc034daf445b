package com.torlelin.device;

import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.Screen;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.InputDevice;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An Android device whose device end is played here: its screen (1080x1920) shows the given buttons,
 * its dump lists them, and the taps, presses and releases it is sent are recorded.
 */
public class ButtonsDevice extends AndroidAppDevice {

	private final Map<String, Rectangle> buttons = new LinkedHashMap<String, Rectangle>();
	public final List<Point> taps = new CopyOnWriteArrayList<Point>();
	public final List<Point> presses = new CopyOnWriteArrayList<Point>();
	private final BaseDevice agent = new BaseDevice() {
		@Override
		public boolean press(int x, int y, boolean virtual) {
			presses.add(new Point(x, y));
			return true;
		}

		@Override
		public boolean release(int x, int y, boolean virtual) {
			return true;
		}

		@Override
		public void close() {
		}
	};

	/** texts and bounds: "OK", new Rectangle(...), "Cancel", ... */
	public ButtonsDevice(String serial, Object... textsAndBounds) {
		super(new DeviceInfoImpl(serial, serial, DeviceType.ANDROID));
		for (int i = 0; i < textsAndBounds.length; i += 2) {
			buttons.put((String) textsAndBounds[i], (Rectangle) textsAndBounds[i + 1]);
		}
		setState(DeviceStatus.Ready);
	}

	/** No adb: the device end is played here. */
	@Override
	protected void initNativeConnection(DeviceInfoImpl deviceInfo) {
	}

	private DeviceUiNode node(DeviceUiNode parent, String cls, String text, Rectangle bounds) {
		DeviceUiNode node = new DeviceUiNode(parent, getDeviceInfo().getSerialNumber() + buttons);
		node.setBounds(bounds);
		String[] attributes = { "class", cls, "text", text, "dev_x", "" + bounds.x, "dev_y", "" + bounds.y, "dev_width", "" + bounds.width,
				"dev_height", "" + bounds.height };
		for (int i = 0; i < attributes.length; i += 2) {
			if (attributes[i + 1] != null) {
				node.properties.put(attributes[i], new NodeAttribute(attributes[i], attributes[i + 1], false));
			}
		}
		if (parent != null) {
			parent.addChild(node);
		}
		return node;
	}

	@Override
	public UiNode getFrame2(boolean recursive) {
		DeviceUiNode root = node(null, "android.widget.FrameLayout", null, getScreenBounds());
		for (Map.Entry<String, Rectangle> button : buttons.entrySet()) {
			node(root, "android.widget.Button", button.getKey(), button.getValue());
		}
		return root;
	}

	@Override
	public ViewNode getDump(DumpOptions options) {
		return new SimpleDumpNode(null, "hierarchy");
	}

	@Override
	public Rectangle getScreenBounds() {
		return new Rectangle(0, 0, 1080, 1920);
	}

	@Override
	public Screen getScreen(boolean refresh) {
		return new Screen() {
			public BufferedImage getImage() {
				return new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB);
			}

			public int getIndex() {
				return -1;
			}

			public long getTimestamp() {
				return 0;
			}
		};
	}

	@Override
	public void clickElement(String zone, int index, int x, int y, int count, boolean holdOver, int duration) {
		taps.add(new Point(x, y));
	}

	@Override
	public BaseDevice getAgent() {
		return agent;
	}

	@Override
	public InputDevice getLogWriter() {
		return agent;
	}

	/** No browser runs on the fake: its dumps are native. */
	@Override
	public boolean isChromeInForeground() {
		return false;
	}
}
