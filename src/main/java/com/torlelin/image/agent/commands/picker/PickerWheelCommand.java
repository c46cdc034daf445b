/*
 * Runs one PickerOperation against a picker element and turns the result into the shared
 * CommandStatus. execute validates first, so the operation never runs when the element was not
 * found or, on non-Android devices, is not a picker. On success the operation's description
 * becomes the log line, and on failure the server text is mapped to a user-facing message. Every
 * failure goes through fail, which marks the status failed, records the message and throws.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.DeviceType;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.image.agent.commands.ElementTarget;

public class PickerWheelCommand extends BaseCommand {

    private ElementTarget target;
    private String value;
    private int wheelIndex;
    private PickerOperation operation;

    public PickerWheelCommand(CommandStatus status, ElementTarget target, String value, int wheelIndex,
            PickerOperation operation) {
        super(status, target.getTimeout());
        this.target = target;
        this.value = value;
        this.wheelIndex = wheelIndex;
        this.operation = operation;
    }

    @Override
    public void execute() {
        validate();
        OperationResult result = operation.execute();
        if (result.isSucceed()) {
            onSuccess(operation.getDescription());
        } else {
            onFailure(result.getResult());
        }
    }

    private void onSuccess(String logLine) {
        getSt().setStatus(true);
        getSt().setLogLine(logLine);
    }

    private void onFailure(String serverResult) {
        String failMsg;
        // The checks run from most to least specific. A message containing "target index is out of
        // bounds" is kept as is, "wheel 3 out of bounds" gets the wheel-index message, and a
        // message with "index" but no "bounds" is read as a missing value.
        if (serverResult != null && serverResult.contains("target index is out of bounds")) {
            failMsg = serverResult;
        } else if (serverResult != null && serverResult.contains("bounds")) {
			failMsg = "There is no wheel at index " + wheelIndex + " Please select valid picker wheel index (start at 0).";
		} else if (serverResult != null && serverResult.contains("index")) {
            failMsg = "The Picker doesn't contain the value " + value;
        } else if (serverResult != null && serverResult.toLowerCase().contains("timed-out")) {
            failMsg = "Failed to set picker. Operation Timed-out!";
        } else {
            failMsg = "Failed to set value";
        }
        fail(failMsg);
    }

    private void validate() {
        if (isElementMissing()) {
            fail("Element " + target.getElementName() + " in zone " + target.getZone() + " was not found.");
        } else if (!(DeviceType.ANDROID.equals(getDevice().getDeviceType()) || isPickerElement(getSt().getSearchElement()))) {
            fail("Element " + target.getElementName() + " is not a valid picker element, for more info visit https://docs.vendor.example");
        }
    }

    public static boolean isPickerElement(ViewNode element) {
        // Which property holds the superclass name depends on AgentFlags.uftAddon.
        String superclassPropertyName = AgentFlags.uftAddon ? "known_class" : "knownSuperClass";
        String knownSuperclass = element.getPropertyValue(superclassPropertyName);
        String elementClass = element.getPropertyValue("class");
        // && binds tighter than ||, so either property containing picker, in any letter case, is
        // enough.
        return knownSuperclass != null && knownSuperclass.toLowerCase().contains("picker")
                || elementClass != null && elementClass.toLowerCase().contains("picker");
    }

    private void fail(String errorMessage) {
        getSt().setStatus(false);
        getSt().assignLogLine(errorMessage);
        getSt().setErrorMessage(errorMessage);
        // Throwing here stops execute on every failure, including failures found by validate.
        throw new RuntimeException(errorMessage);
    }

    private boolean isElementMissing() {
        // Both element handles on the status must be set.
        return getSt().getElement2() == null
                || getSt().getSearchElement() == null;
    }

}
