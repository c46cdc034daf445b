package com.torlelin.device;

import com.torlelin.image.agent.appiphone.uinative.NativeLocator;
import com.torlelin.image.agent.appiphone.uinative.RectMatcher;
import com.torlelin.device.dump.ViewNode;

/**
 * Sends picker commands (its values, its components, the selection) to the picker view that a
 * dump node shows. The picker is found on the device among the views of its class by its place on
 * the screen.
 */
public final class PickerInteraction {
	private final IosDeviceController controller;
	private final ViewNode picker;

	public PickerInteraction(IosDeviceController controller, ViewNode picker) {
		this.controller = controller;
		this.picker = picker;
	}

	/**
	 * @return the device's reply, or null when no view of the picker's class is at its place
	 */
	public String send(String command) {
		String clazz = picker.getPropertyValue("class");
		if (clazz == null) {
			return null;
		}
		NativeLocator locator = IosDeviceController.createLocator(controller);
		String query = IosDeviceController.toQuery("class", clazz);
		for (RectMatcher match : locator.findAllElements(query)) {
			if (match.rec != null && match.rec.equals(picker.getBounds())) {
				return locator.queryValue(query, match.matchIndex, command);
			}
		}
		return null;
	}
}
