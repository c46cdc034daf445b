/*
 * Adapts a plain Runnable to NamedThread under a given name, with doRun simply invoking the
 * wrapped task.
 */
package com.torlelin.utils.executor;

final class NamedRunnable extends NamedThread {

	private final Runnable task;

    protected NamedRunnable(String name, Runnable delegate) {
    	super(name);
        this.task = delegate;
    }

    @Override
    protected final void doRun() {
        task.run();
    }
}
