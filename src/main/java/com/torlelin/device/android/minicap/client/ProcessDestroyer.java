package com.torlelin.device.android.minicap.client;

import java.util.function.UnaryOperator;

/**
 * Kills the minicap process of a client forcibly, as the updater of the client's held process;
 * the holder is cleared after the kill.
 */
class ProcessDestroyer implements UnaryOperator<Process> {
	final MinicapClient owner;

	ProcessDestroyer(MinicapClient owner) {
		this.owner = owner;
	}

	@Override
	public Process apply(Process process) {
		// A null process is allowed and ignored.
		if (process != null) {
			process.destroyForcibly();
		}
		return null;
	}
}
