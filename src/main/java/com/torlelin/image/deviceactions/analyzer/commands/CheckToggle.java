/*
 * Taps a checkbox, toggle or switch element at its centre, after the inherited scroll-into-view
 * step. configure stores the element's checked state under CHECKED, read from the device and, if
 * that throws, from the dump's "checked" property. On Android, execution skips the tap when the
 * live state already equals CHECKED. The same class-name test picks the wording both for the
 * description and for the ignored-command message.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.imagestudio.result.ResultType;

import java.awt.Point;

public class CheckToggle extends ScrollIntoView {

	@Override
	public String getDescription() {
		// Any value other than "true" (ignoring case), null included, counts as unchecked.
		boolean check = "true".equalsIgnoreCase((String) commandParams.get(ActionDataKey.CHECKED));
		String identification = (String) commandParams.get(ActionDataKey.DISPLAYED_IDENTIFICATION);
		ViewNode consumer = (ViewNode) commandParams.get(ActionDataKey.CONSUMER);
		String nodeClass = consumer.getPropertyValue("class");
		String followingText = "";
		// ToggleButton and ToggleSwitch read "Toggle X on/off", UISwitch reads "Switch X on/off",
		// and any other class reads "Check X" or "Uncheck X".
		if (nodeClass.equals("android.widget.ToggleButton") || nodeClass.equals("ToggleSwitch")) {
			followingText = "Toggle ";
			identification += check ? " on" : " off";
		} else if (nodeClass.equals("UISwitch")) {
			followingText = "Switch ";
			identification += check ? " on" : " off";
		} else {
			followingText = (check ? "Check " : "Uncheck ");
		}
		return followingText + identification;
	}

	@Override
	public ResultType getResultType() {
		return null;
	}

	@Override
	protected boolean internalExecute() {
		ViewNode consumer = (ViewNode) commandParams.get(ActionDataKey.CONSUMER);
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
		ActivityInfo activity = (ActivityInfo) commandParams.get(ActionDataKey.ACTIVITY);
		if (activity != null && activity.isKeyboardOpen()) device.closeKeyboard();
		String checked = (String) commandParams.get(ActionDataKey.CHECKED);
		if (!device.getDeviceType().equals(DeviceType.IOS) && !device.getDeviceType().equals(DeviceType.IOS_APP)) {
			if (device.getDeviceType().equals(DeviceType.ANDROID)) {
				// Only Android compares the live isChecked result here. A match means the command
				// is ignored and no tap is sent; every other device type goes straight to the tap.
				if (checked.equals(device.performAction(consumer, ElementOperation.GET_PROPERTY, "method:isChecked").getResult())) {
					String nodeClass = consumer.getPropertyValue("class");
					boolean targetChecked = "true".equals(checked);
					String state;
					if (nodeClass.equals("android.widget.ToggleButton") || nodeClass.equals("ToggleSwitch")) {
						state = "toggled ";
						state += targetChecked ? " on" : " off";
					} else if (nodeClass.equals("UISwitch")) {
						state = "switched ";
						state += targetChecked ? " on" : " off";
					} else {
						state = targetChecked ? "checkd" : "unchecked";
					}
					throw new CommandIgnoredException("Already " + state + ".");
				}
			}
		}
		Point center = centerOf(consumer);
		// Only the right and bottom edges are tested. A centre exactly at the width or height
		// still passes, and only a centre beyond it throws.
		if (device.getScreenSize().width < center.x || device.getScreenSize().height < center.y) {
			throw new RuntimeException("Element's center isn't on screen");
		}
		device.sendClick(null, -1, center.x, center.y, 1, false, 100);
		return true;
	}

	@Override
	public void configure() {
		ViewNode consumer = (ViewNode) commandParams.get(ActionDataKey.CONSUMER);
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
		try {
			// iOS, iOS app and WP8 read the "on" property, Android reads isChecked, and any other
			// type leaves CHECKED unchanged.
			if (!device.getDeviceType().equals(DeviceType.IOS) && !device.getDeviceType().equals(DeviceType.IOS_APP) && !device.getDeviceType().equals(DeviceType.WP8)) {
				if (device.getDeviceType().equals(DeviceType.ANDROID)) {
					commandParams.put(ActionDataKey.CHECKED, device.performAction(consumer, ElementOperation.GET_PROPERTY, "method:isChecked").getResult());
				}
			} else {
				commandParams.put(ActionDataKey.CHECKED, device.performAction(consumer, ElementOperation.GET_PROPERTY, "on").getResult());
			}
		} catch (Exception e) {
			commandParams.put(ActionDataKey.CHECKED, consumer.getPropertyValue("checked"));
		}
	}

}
