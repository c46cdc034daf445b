package com.torlelin.utils.executor;

/**
 * A background job under a name. Started as a thread of its own it carries the name; handed to an
 * executor as a task, the pooled thread takes the name while {@link #doRun()} runs and gets its old
 * name back afterwards, even when the job throws.
 */
abstract class NamedThread extends Thread {

	protected NamedThread(String name) {
		super(name);
		// Monitors loop until interrupted; they must not keep the program from exiting.
		setDaemon(true);
	}

	protected abstract void doRun();

	@Override
	public final void run() {
		Thread current = Thread.currentThread();
		String was = current.getName();
		current.setName(getName());
		try {
			doRun();
		} finally {
			current.setName(was);
		}
	}
}
