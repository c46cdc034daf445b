/*
 * Wraps a plain Runnable so it runs under NamedRunnable's thread renaming, calling the wrapped
 * task unchanged.
 */
package com.torlelin.utils.scheduling;

final class NamedDelegateRunnable extends NamedRunnable {
    final Runnable delegate;

    NamedDelegateRunnable(String name, Runnable runnable) {
        super(name);
        this.delegate = runnable;
    }

    @Override
    protected void runTask() {
        delegate.run();
    }
}
