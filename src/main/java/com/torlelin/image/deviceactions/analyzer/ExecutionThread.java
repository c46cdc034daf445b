/*
 * Thread named by the caller that, once started, hands its stored command to the listener's
 * onElementFound on that thread.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;

final class ExecutionThread extends Thread {
	private ElementListener owner;
	private DeviceCommand command;

	ExecutionThread(final ActionAnalyzer analyzer, final String name, final ElementListener owner,
			final DeviceCommand command) {
		super(name);
		this.owner = owner;
		this.command = command;
	}

	@Override
	public final void run() {
		this.owner.onElementFound(this.command);
	}
}
