package com.torlelin.node.server.operations.data;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A command for the exec node server, sent as JSON. Each command gets its own id; the server runs
 * it on its main thread unless mainThread is cleared.
 */
public abstract class Command {

	private static final AtomicLong NEXT_ID = new AtomicLong(1);

	private final String command;
	private final long id;
	private boolean mainThread = true;

	protected Command(String command) {
		this.command = command;
		this.id = NEXT_ID.getAndIncrement();
	}

	public long getId() {
		return id;
	}

	public void setMainThread(boolean mainThread) {
		this.mainThread = mainThread;
	}

	@Override
	public String toString() {
		return command + "#" + id;
	}
}
