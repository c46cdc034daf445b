/*
 * Presses and then releases a device key through the device agent, taking the key, the device and
 * two activity snapshots from the command parameters. A Back press asks for activity sync, and it
 * is described as closing the keyboard when the keyboard was open in the original activity.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.deviceactions.analyzer.AbstractCommand;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.imagestudio.result.ResultType;

public class ButtonPress extends AbstractCommand {

	@Override
	protected boolean requiresActivitySync() {
		DeviceKey button = (DeviceKey) commandParams.get(ActionDataKey.BUTTON);
		// Only the Back key forces activity sync; every other key uses the parent's rule.
		if (DeviceKey.Back.equals(button)) return true;
		return super.requiresActivitySync();
	}
	
	@Override
	public void prepareExecution(AbstractDevice device) {
		super.prepareExecution(device);
	}

	@Override
	protected boolean internalExecute() {
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE); 
		DeviceKey button = (DeviceKey) commandParams.get(ActionDataKey.BUTTON);
		ActivityInfo originalActivity = (ActivityInfo) commandParams.get(ActionDataKey.ORIGINAL_ACTIVITY);
		ActivityInfo activity = (ActivityInfo) commandParams.get(ActionDataKey.ACTIVITY);
		// If the keyboard was open in the original activity but is closed now, the press is
		// reported as ignored instead of being sent. The check is skipped when either snapshot is
		// missing.
		if (originalActivity != null && activity != null) {
			if (originalActivity.isKeyboardOpen() && !activity.isKeyboardOpen()) 
				throw new CommandIgnoredException("Keyboard is already closed.");
		}
		// releaseButton runs even when pressButton returned false, because & does not
		// short-circuit. The command fails unless both are true.
		boolean pressButton = device.getAgent().pressButton(button);
		if (!(pressButton & device.getAgent().releaseButton(button))) throw new RuntimeException("button click failed");
		return true;
	}

	@Override
	public String getDescription() {
		DeviceKey button = (DeviceKey) commandParams.get(ActionDataKey.BUTTON);
		ActivityInfo originalActivity = (ActivityInfo) commandParams.get(ActionDataKey.ORIGINAL_ACTIVITY);
		if (button.equals(DeviceKey.Back) && originalActivity != null && originalActivity.isKeyboardOpen()) return "Close keyboard"; 
		// Otherwise the text uses the key's string form, giving "Click <key> button".
		return "Click " + button + " button";
	}

	@Override
	public void configure() {
	}

	@Override
	public ResultType getResultType() {
		return null;
	}

}
