/*
 * Groups recorded events into one text-entry action whose position comes from the first event and
 * which reports no UI target. loadTarget caches the device's current frame. On WP8 devices,
 * loadWebDump uses that frame before it collects a web dump, so loadTarget should run first there.
 * The root of the dump becomes webElement.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.WebDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.image.tree.UiNode;
import com.torlelin.device.dump.DumpOptions;

import java.util.ArrayList;
import java.util.List;

public final class SendTextAction extends GroupedAction {
	public UiNode frame;
	public WebDumpNode webElement;

	public SendTextAction(ArrayList<EventAction> actions) {
		super(actions);
		this.type = ActionType.SendText;
	}

	@Override
	public final int getPosition() {
		return ((EventAction) this.actions.get(0)).getPosition();
	}

	/**
	 * Returns null even when a frame is loaded, unlike GroupedAction, which asks the first event
	 * for its target.
	 */
	@Override
	public final UiNode getTarget() {
		return null;
	}

	public final void loadTarget() {
		if (this.frame != null) {
			return;
		}
		this.frame = getDevice().getFrame(true);
	}

	public final void loadWebDump() {
		if (this.webElement != null) {
			return;
		}
		try {
			AbstractDevice device = getDevice();
			// On WP8 the frame is turned into an element list stored on the device before the
			// dumps are requested; this step is skipped when no frame is loaded.
			if ((device.getDeviceType() == DeviceType.WP8) && (this.frame != null)) {
				WindowsPhoneDevice wp = (WindowsPhoneDevice) device;
				List elements = wp.toElementList(this.frame);
				wp.webElements = elements;
			}
			List webDumps = device.getWebDumps(
					false, DumpOptions.getDefaultInstance());
			// An empty list is logged and leaves webElement null, so a later call tries again.
			if (webDumps.size() <= 0) {
				_log.error("No web dump has been collected");
				return;
			}
			WebDump dump = (WebDump) webDumps.get(0);
			if (dump == null) {
				return;
			}
			DeviceUiNode docNode = new DeviceUiNode(null, null);
			// webElement holds the root of the whole dump, not an element at a point.
			this.webElement = new WebDumpNode(docNode, dump, dump.root,
					null);
		} catch (Exception e) {
			_log.error("Failed to collect web dump", e);
		}
	}
}
