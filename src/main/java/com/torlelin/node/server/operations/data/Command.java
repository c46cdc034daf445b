package com.torlelin.node.server.operations.data;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A command for the exec node server, sent as JSON with its name under "type", its own id (a
 * string) and "mainThread"; the server runs it on its main thread unless mainThread is cleared.
 */
public abstract class Command {

	private static final AtomicLong NEXT_ID = new AtomicLong(1);

	private final String type;
	private final String id;
	private boolean mainThread = true;

	protected Command(String type) {
		this.type = type;
		this.id = String.valueOf(NEXT_ID.getAndIncrement());
	}

	public String getId() {
		return id;
	}

	public void setMainThread(boolean mainThread) {
		this.mainThread = mainThread;
	}

	@Override
	public String toString() {
		return type + "#" + id;
	}
}
