/*
 * Command for a disabled element: prepare always throws CommandIgnoredException, so CommandRunner
 * marks it as ignored and never calls performAction.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;

public class DisabledClickCommand extends ScrollToElementAction {

	@Override
	public final void configure() {
	}

	@Override
	public final void prepare(final AbstractDevice device) {
		throw new CommandIgnoredException("Clicked element is disabled.");
	}

	@Override
	protected final boolean performAction() {
		return false;
	}

	@Override
	public final String getDescription() {
		return null;
	}

}
