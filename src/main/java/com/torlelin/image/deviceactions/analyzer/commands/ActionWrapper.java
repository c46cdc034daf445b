/*
 * Runs a key-event action that is stored in the command parameters as a command, on the device
 * that is also stored there, without asking for activity sync first.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.action.KeyEventAction;
import com.torlelin.image.deviceactions.analyzer.AbstractCommand;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.imagestudio.result.ResultType;

public class ActionWrapper extends AbstractCommand {

	@Override
	public void prepareExecution(AbstractDevice device) {
		super.prepareExecution(device);
	}

	@Override
	protected boolean requiresActivitySync() {
		return false;
	}

	@Override
	protected boolean internalExecute() {
		AbstractDevice device = (AbstractDevice) commandParams.get(ActionDataKey.DEVICE); 
		KeyEventAction keyAction = (KeyEventAction) commandParams.get(ActionDataKey.ACTION_KEY_ACTION);
		// Delays the action's last atomic step before it runs. The command's result is whatever
		// the action's own execution returns.
		keyAction.delayLastAtomic();
		return keyAction.internalExecute(device);
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public void configure() {
	}

	@Override
	public ResultType getResultType() {
		return null;
	}

}
