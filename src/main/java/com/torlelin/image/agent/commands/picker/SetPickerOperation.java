/*
 * Sets a picker wheel to a value through one SET_PICKER action on the DeviceController, with the
 * arguments shaped per platform. On Android the value must be in key:value form and the element
 * index is sent as the target. On other platforms the raw value and the wheel index are joined and
 * sent together with the automator flag.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.DeviceController;

public class SetPickerOperation implements PickerOperation {
	private final DeviceController uiHandler;
	final boolean isAutomator;

	private final String elementName;
	ViewNode element;
	// In case of android, this will be the target index. in other platforms, this wheelIndex will be a parameter.
	private final int elementIndex;

	private String value;

	private int wheelIndex;

	public SetPickerOperation(DeviceController uiHandler, ViewNode currentElement, boolean isAutomator, 
		String elementName, String value, int elementIndex, int wheelIndex) {
		this.uiHandler = uiHandler;
		this.element = currentElement;
		this.isAutomator = isAutomator;
		this.elementName = elementName;
		this.value = value;
		this.elementIndex = elementIndex;
		this.wheelIndex = wheelIndex;
	}

	@Override
	public OperationResult execute() {
		if (DeviceType.ANDROID.equals(uiHandler.getDeviceType())) {
			String[] split = parseKeyValue(value);
			// For the value "text:March" and elementIndex 2 the arguments are [text, March, 2].
			return uiHandler.performAction(element, ElementOperation.SET_PICKER, new String[]{split[0], split[1], String.valueOf(elementIndex)});
		} else {
			// For the value March on wheel 1 this sends text, "March,1" and the automator flag.
			String composedValue = value + "," + wheelIndex;
			return uiHandler.performAction(element, ElementOperation.SET_PICKER, new String[]{"text", composedValue, Boolean.toString(isAutomator)});
		}
	}

	public static String[] parseKeyValue(String argument) {
		// String.split drops trailing empty parts, so "text:" yields one part and "a:b:c" yields
		// three, and both are rejected.
		String[] split = argument.split(":");
		if (split.length != 2) {
			throw new InternalException(null, "Received incorrect value format. Expected: key:value format.",
				"USER_INPUT_ERROR");
		}
		return split;
	}

	@Override
	public String getDescription() {
		return "Set wheel " + wheelIndex + " of picker element: \"" + elementName + "\" to " + value;
	}
}
