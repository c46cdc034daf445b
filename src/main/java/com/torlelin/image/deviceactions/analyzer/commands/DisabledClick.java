/*
 * Never clicks. Preparation throws a command-ignored exception for a disabled element before the
 * inherited scroll-into-view step can run, and execution returns false.
 */
package com.torlelin.image.deviceactions.analyzer.commands;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;
import com.torlelin.imagestudio.result.ResultType;

public class DisabledClick extends ScrollIntoView {

	@Override
	public void configure() {
	}
	
	@Override
	public void prepareExecution(AbstractDevice device) {
		throw new CommandIgnoredException("Clicked element is disabled.");
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public ResultType getResultType() {
		return null;
	}

	@Override
	protected boolean internalExecute() {
		return false;
	}

}
