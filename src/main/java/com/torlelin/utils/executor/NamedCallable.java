/*
 * Runs a wrapped Callable with the current thread renamed to the given name, so logs and thread
 * dumps show the task's name while it runs.
 */
package com.torlelin.utils.executor;

import java.util.concurrent.Callable;

final class NamedCallable<T> implements Callable<T> {

	private final Callable<T> delegate;
    private final String name;

    NamedCallable(Callable<T> delegate, String name) {
        this.delegate = delegate;
        this.name = name;
    }

    public final T call() throws Exception {
        // The old name is saved so the finally block can restore it even when the task throws,
        // leaving pooled threads unlabelled between tasks.
        String was = Thread.currentThread().getName();
        Thread.currentThread().setName(name);
        try {
            return delegate.call();
        } finally {
            Thread.currentThread().setName(was);
        }
    }
}
