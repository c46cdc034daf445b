/*
 * Toggles a checkable element by clicking its center once. configure stores the element's checked
 * state under CHECKED, reading it from the device with a query that depends on the platform.
 * performAction treats CHECKED as the state to reach. On Android, if the element already reports
 * that value, the click is skipped by throwing CommandIgnoredException. getDescription turns the
 * class name and CHECKED into text such as "Switch Wi-Fi on" or "Uncheck Remember me".
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.KeyboardState;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;
import com.torlelin.image.tree.UiNode;

import java.awt.Point;

public class CheckCommand extends ScrollToElementAction {

	@Override
	public final String getDescription() {
		// CONSUMER and the element's class property must be present, or this throws. A missing
		// CHECKED reads as unchecked.
		final String clazz = (String) this.parameters.get(ActionDataKey.CHECKED);
		// Only a case-insensitive "true" counts as checked.
		final boolean isChecked = "true".equalsIgnoreCase(clazz);
		String el = (String) this.parameters.get(ActionDataKey.DISPLAYED_IDENTIFICATION);
		final UiNode element = (UiNode) this.parameters.get(ActionDataKey.CONSUMER);
		final String className = element.getPropertyValue("class");
		if (className.equals("android.widget.ToggleButton") || className.equals("ToggleSwitch")) {
			return "Toggle " + el + (isChecked ? " on" : " off");
		} else if (className.equals("UISwitch")) {
			return "Switch " + el + (isChecked ? " on" : " off");
		} else
			return (isChecked ? "Check " : "Uncheck ") + el;
	}

	@Override
	protected final boolean performAction() {
		final UiNode element = (UiNode) this.parameters.get(ActionDataKey.CONSUMER);
		final AbstractDevice device = (AbstractDevice) this.parameters.get(ActionDataKey.DEVICE);
		final KeyboardState currentActivity = (KeyboardState) this.parameters.get(ActionDataKey.ACTIVITY);
		// An open keyboard is stopped first so that it does not cover the element being clicked.
		if ((currentActivity != null) && currentActivity.keyboardOpen) {
			device.stopAll();
		}
		final String checked = (String) this.parameters.get(ActionDataKey.CHECKED);
		if (device.getDeviceType().equals(DeviceType.IOS)
				|| device.getDeviceType().equals(DeviceType.IOS_APP)) {
			// the current state is not verified on iOS
		} else if (device.getDeviceType()
				.equals(DeviceType.ANDROID)) {
			// On Android the live state is read by calling isChecked on the element through the
			// device.
			final String check = device.runCommand(element, ElementOperation.GET_PROPERTY,
					new String[] { "method:isChecked" }).getResult();
			// Matching values mean the element is already in the target state. The exception
			// causes CommandRunner to mark the command as ignored rather than failed.
			if (checked.equals(check)) {
				final String className = element.getPropertyValue("class");
				final boolean isChecked = "true".equals(checked);
				String msg;
				if (className.equals("android.widget.ToggleButton") || className.equals("ToggleSwitch")) {
					msg = "toggled " + (isChecked ? " on" : " off");
				} else if (className.equals("UISwitch")) {
					msg = "switched " + (isChecked ? " on" : " off");
				} else {
					if (isChecked) {
						msg = "checkd";
					} else {
						msg = "unchecked";
					}
				}
				throw new CommandIgnoredException("Already " + msg + ".");
			}
		}
		// The center is the midpoint of the bounds. For example, x=100 and width=50 give a center
		// x of 125.
		final Point element_center = DeviceCommand.getCenter(element);
		// Only the right and bottom edges of the screen are compared against the center.
		if ((device.getScreenBoundsSize().width < element_center.x)
				|| (device.getScreenBoundsSize().height < element_center.y)) {
			throw new RuntimeException("Element's center isn't on screen");
		}
		// A single click held for 100 ms, the same values that ClickCommand uses by default.
		device.clickElement(null, -1, element_center.x, element_center.y, 1, false, 100);
		return true;
	}

	@Override
	public final void configure() {
		final UiNode element = (UiNode) this.parameters.get(ActionDataKey.CONSUMER);
		final AbstractDevice device = (AbstractDevice) this.parameters.get(ActionDataKey.DEVICE);
		// IOS, IOS_APP and WP8 read the "on" property, and ANDROID calls isChecked. Any other
		// device type leaves CHECKED as it was.
		try {
			if (device.getDeviceType().equals(DeviceType.IOS)) {
				this.parameters.put(ActionDataKey.CHECKED,
						device.runCommand(element, ElementOperation.GET_PROPERTY,
								new String[] { "on" }).getResult());
			} else
				if (device.getDeviceType().equals(
						DeviceType.IOS_APP)) {
					this.parameters.put(ActionDataKey.CHECKED,
							device.runCommand(element, ElementOperation.GET_PROPERTY,
									new String[] { "on" }).getResult());
				} else
					if (device.getDeviceType().equals(DeviceType.WP8)) {
						this.parameters.put(ActionDataKey.CHECKED,
								device.runCommand(element, ElementOperation.GET_PROPERTY,
										new String[] { "on" }).getResult());
					} else if (device.getDeviceType()
							.equals(DeviceType.ANDROID)) {
						this.parameters.put(ActionDataKey.CHECKED,
								device.runCommand(element, ElementOperation.GET_PROPERTY,
										new String[] { "method:isChecked" }).getResult());
					}
		} catch (final Exception ex) {
			// If a device query throws, the "checked" property of the recorded tree node is used
			// instead.
			this.parameters.put(ActionDataKey.CHECKED, element.getPropertyValue("checked"));
		}
	}
}
