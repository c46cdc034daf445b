/*
 * Sets a slider element to a recorded value and checks the result. configure reads the slider's
 * current value from the device and stores it under SLIDE. performAction writes that value back
 * through a platform-specific command, reads it again, and succeeds only when the read string
 * equals the one it wrote. Only the iOS, iOS app and Android device types are handled.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.tree.UiNode;

public class SlideAction extends ScrollToElementAction {

	@Override
	protected final boolean performAction() {
		UiNode node = (UiNode) parameters.get(ActionDataKey.CONSUMER);
		AbstractDevice device = (AbstractDevice) parameters.get(ActionDataKey.DEVICE);
		String slide = (String) parameters.get(ActionDataKey.SLIDE);
		if (device.getDeviceType().equals(DeviceType.IOS) || device.getDeviceType().equals(DeviceType.IOS_APP)) {
			device.runCommand(node, ElementOperation.SET_PROPERTY, new String[] { "slide", slide });
		} else if (device.getDeviceType().equals(DeviceType.ANDROID)) {
			// On Android, the value is written by invoking setProgress with an integer argument
			// through the GET_PROPERTY operation, the same route readSlide uses with getProgress.
			device.runCommand(node, ElementOperation.GET_PROPERTY, new String[] { "method:setProgress,i:" + slide });
		}

		// The check compares strings, so a value returned in another form, such as "50.0" for
		// "50", fails; on unhandled device types, readSlide returns null and the action throws.
		if (slide.equals(readSlide(device, node))) {
			return true;
		} else {
			throw new RuntimeException("Failed to slide.");
		}
	}

	@Override
	public final void configure() {
		UiNode node = (UiNode) parameters.get(ActionDataKey.CONSUMER);
		AbstractDevice device = (AbstractDevice) parameters.get(ActionDataKey.DEVICE);
		parameters.put(ActionDataKey.SLIDE, readSlide(device, node));
	}



	private static String readSlide(AbstractDevice device, UiNode node) {
		if (device.getDeviceType().equals(DeviceType.IOS) || device.getDeviceType().equals(DeviceType.IOS_APP)) {
			return device.runCommand(node, ElementOperation.GET_PROPERTY, new String[] { "slide" }).getResult();
		} else if (device.getDeviceType().equals(DeviceType.ANDROID)) {
			return device.runCommand(node, ElementOperation.GET_PROPERTY, new String[] { "method:getProgress" }).getResult();
		}
		return null;
	}

	@Override
	public final String getDescription() {
		UiNode node = (UiNode) parameters.get(ActionDataKey.CONSUMER);
		String slideType = (String)parameters.get(ActionDataKey.SLIDE);
		String elementName;
		// The element is named by id, then accessibilityLabel, then text, taking the first one
		// that is non-null.
		if (node.getPropertyValue("id") != null) {
			elementName = node.getPropertyValue("id");
		} else if (node.getPropertyValue("accessibilityLabel") != null) {
			elementName = node.getPropertyValue("accessibilityLabel");
		} else {
			elementName = node.getPropertyValue("text");
		}
		// Everything from the first dot on is cut for display; e.g. "0.75" becomes "0" and "42.5"
		// becomes "42".
		String slideValue = slideType != null && slideType.contains(".") ? slideType.substring(0,slideType.indexOf('.')) : slideType;
		return "Slide " + elementName + " to " + slideValue;
	}
}
