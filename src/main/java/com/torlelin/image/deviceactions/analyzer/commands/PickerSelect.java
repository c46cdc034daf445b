/*
 * Sets a picker or wheel element on Android to the PICKED value, after the inherited
 * scroll-into-view step, by sending method strings through the device's GET_PROPERTY operation.
 * configure stores the element's current value under SLIDE. On other device types neither step
 * touches the element, and execution still succeeds.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.imagestudio.result.ResultType;

public class PickerSelect extends ScrollIntoView {

	@Override
	public void configure() {
		ViewNode consumer = (ViewNode) commandParams.get(ActionDataKey.CONSUMER);
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
		if (!device.getDeviceType().equals(DeviceType.IOS) && !device.getDeviceType().equals(DeviceType.IOS_APP)) {
			if (device.getDeviceType().equals(DeviceType.ANDROID)) {
				String command = "method:getValue";
				// The WheelView class is read with getCurrentItem; every other class is read with
				// getValue.
				if (consumer.getPropertyValue("class").equals("com.anglelabs.wheel.WheelView")) {
					command = "method:getCurrentItem";
				}
				commandParams.put(ActionDataKey.SLIDE, device.performAction(consumer, ElementOperation.GET_PROPERTY, command).getResult());
			}
		}
	}

	@Override
	protected boolean internalExecute() {
		ViewNode consumer = (ViewNode) commandParams.get(ActionDataKey.CONSUMER);
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
		String picked = (String) commandParams.get(ActionDataKey.PICKED);
		if (!device.getDeviceType().equals(DeviceType.IOS) && !device.getDeviceType().equals(DeviceType.IOS_APP)) {
			if (device.getDeviceType().equals(DeviceType.ANDROID)) {
				String command = "method:setCurrentItem,i:";
				// Any class whose name contains "Picker" is set with setValue, and any other with
				// setCurrentItem. For example, PICKED "3" on android.widget.NumberPicker gives
				// "method:setValue,i:3".
				if (consumer.getPropertyValue("class").contains("Picker")) {
					command = "method:setValue,i:";
				}
				command += picked;
				// The call's result is ignored, so success is reported whatever the device did.
				device.performAction(consumer, ElementOperation.GET_PROPERTY, command);
			}
		}
		return true;
	}

	@Override
	public String getDescription() {
		String identification = (String) commandParams.get(ActionDataKey.DISPLAYED_IDENTIFICATION);
		String picked = (String) commandParams.get(ActionDataKey.PICKED);
		return "Pick " + picked + " in " + identification;
	}

	@Override
	public ResultType getResultType() {
		return null;
	}

}
