package com.torlelin.device;

import com.torlelin.image.agent.appiphone.uinative.NativeLocator;
import com.torlelin.image.agent.appiphone.uinative.RectMatcher;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;

/**
 * Sends picker commands (its values, its components, the selection) to the picker view that a
 * dump node shows. The picker is found on the device among the views of its class by its place on
 * the screen.
 */
final class PickerInteraction {
	private final IosDeviceController controller;
	private final UiNode picker;

	PickerInteraction(IosDeviceController controller, UiNode picker) {
		this.controller = controller;
		this.picker = picker;
	}

	/**
	 * @return the device's reply, or null when no view of the picker's class is at its place
	 */
	String send(String command) {
		NodeAttribute clazz = (NodeAttribute) picker.getAttributes().get("class");
		if (clazz == null || clazz.value == null) {
			return null;
		}
		NativeLocator locator = IosDeviceController.createLocator(controller);
		String query = IosDeviceController.toQuery("class", clazz.value);
		for (RectMatcher match : locator.findAllElements(query)) {
			if (match.rec != null && match.rec.equals(picker.getDeviceLocation())) {
				return locator.queryValue(query, match.matchIndex, command);
			}
		}
		return null;
	}
}
