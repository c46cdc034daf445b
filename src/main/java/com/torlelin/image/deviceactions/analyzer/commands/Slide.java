/*
 * Moves a slider to the SLIDE value after the inherited scroll-into-view step, then reads the
 * value back and fails unless it matches exactly. configure stores the element's current progress
 * under SLIDE. Android uses getProgress and setProgress method strings; iOS and iOS app use the
 * "slide" property.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.imagestudio.result.ResultType;

public class Slide extends ScrollIntoView {

	@Override
	public void configure() {
		ViewNode consumer = (ViewNode) commandParams.get(ActionDataKey.CONSUMER);
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
		commandParams.put(ActionDataKey.SLIDE, readProgress(device, consumer));
	}
	
	private String readProgress(AbstractDevice device, ViewNode consumer) {
		if (!device.getDeviceType().equals(DeviceType.IOS) && !device.getDeviceType().equals(DeviceType.IOS_APP)) {
			if (device.getDeviceType().equals(DeviceType.ANDROID)) {
				return device.performAction(consumer, ElementOperation.GET_PROPERTY, "method:getProgress").getResult();
			}
		} else {
			return device.performAction(consumer, ElementOperation.GET_PROPERTY, "slide").getResult();
		}
		// Any other device type reads null here, so execution on those types ends in an exception.
		return null;
	}

	@Override
	protected boolean internalExecute() {
		ViewNode consumer = (ViewNode) commandParams.get(ActionDataKey.CONSUMER);
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE);
		String slide = (String) commandParams.get(ActionDataKey.SLIDE);
		if (!device.getDeviceType().equals(DeviceType.IOS) && !device.getDeviceType().equals(DeviceType.IOS_APP)) {
			if (device.getDeviceType().equals(DeviceType.ANDROID)) {
				device.performAction(consumer, ElementOperation.GET_PROPERTY, "method:setProgress,i:" + slide);
			}
		} else {
			device.performAction(consumer, ElementOperation.SET_PROPERTY, new String[] {"slide", slide});
		}
		String newValue = readProgress(device, consumer);
		// This is an exact string comparison, so "50" and "50.0" count as different.
		if (!slide.equals(newValue)) {
			throw new RuntimeException("Failed to slide.");
		}
		return true;
	}

	@Override
	public String getDescription() {
		ViewNode consumer = (ViewNode) commandParams.get(ActionDataKey.CONSUMER);
		// The name falls back from id to accessibilityLabel, then to text.
		String id = consumer.getPropertyValue("id") != null ? consumer.getPropertyValue("id") : consumer.getPropertyValue("accessibilityLabel") != null ? consumer.getPropertyValue("accessibilityLabel") : consumer.getPropertyValue("text");
		String slide = (String) commandParams.get(ActionDataKey.SLIDE);
		// Drops any fraction for display; for example, "0.75" becomes "0" and "42.5" becomes "42".
		if (slide != null && slide.contains(".")) slide = slide.substring(0, slide.indexOf('.'));
		return "Slide " + id + " to " + slide;
	}

	@Override
	public ResultType getResultType() {
		return null;
	}

}
