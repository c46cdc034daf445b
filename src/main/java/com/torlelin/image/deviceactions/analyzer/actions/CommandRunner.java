/*
 * Thread that starts itself from its constructor and runs up to two attempts, each calling prepare
 * and then performAction, on its command. It stores prepare and execution exceptions in the
 * command's results, sets the ignored flag on CommandIgnoredException, and then records SUCCESS
 * and visits the monitors. DeviceCommand.execute joins this thread with a timeout.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.image.deviceactions.analyzer.ActionStatus;
import com.torlelin.image.deviceactions.analyzer.CommandIgnoredException;

final class CommandRunner extends Thread {

	private DeviceCommand command;

	CommandRunner(final DeviceCommand command) {
		super();
		this.command = command;
		// Because start is called here, creating the runner is enough to begin execution.
		this.start();
	}

	@Override
	public final void run() {
		// Each attempt starts unprepared; a failed or ignored prepare leaves prepared false, so
		// performAction is skipped for that attempt. An ignored command is still retried.
		final int attempts = 2;
		for (int i = 0; i < attempts; i++) {
			// A success on the first attempt ends the loop, so performAction runs at most twice
			// and runs again only after a failure.
			if (this.command.success) {
				break;
			}
			this.command.prepared = false;
			try {
				this.command.prepare(null);
				this.command.prepared = true;
			} catch (final CommandIgnoredException e) {
				this.command.results.put(ActionStatus.PREPARE_EXCEPTION, e);
				this.command.ignored = true;
			} catch (final Exception ex) {
				this.command.results.put(ActionStatus.PREPARE_EXCEPTION, ex);
			}
			if (this.command.prepared) {
				try {
					this.command.success = this.command.performAction();
				} catch (final CommandIgnoredException e) {
					this.command.results.put(ActionStatus.EXECUTION_EXCEPTION, e);
					this.command.success = false;
					this.command.ignored = true;
				} catch (final Exception ex) {
					this.command.results.put(ActionStatus.EXECUTION_EXCEPTION, ex);
					this.command.success = false;
				}
			}
		}
		// This also runs after execute has given up on a timeout, so SUCCESS and the monitor
		// visits can arrive later than execute's own.
		this.command.results.put(ActionStatus.SUCCESS, this.command.success);
		this.command.notifyMonitors();
	}

}
