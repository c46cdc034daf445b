/*
 * Runs a Callable with the current thread renamed to the given name, putting the old name back
 * when the call returns or throws.
 */
package com.torlelin.utils.scheduling;

import java.util.concurrent.Callable;

class ThreadNamingCallable<T> implements Callable<T> {
    private final Callable<T> delegate;
    private final String name;

    ThreadNamingCallable(Callable<T> delegate, String name) {
        this.delegate = delegate;
        this.name = name;
    }


    @Override
    public T call() throws Exception {
        String currentName = Thread.currentThread().getName();
        // Unlike NamedRunnable, this replaces the whole name instead of appending to it.
        Thread.currentThread().setName(this.name);
         try {
             return delegate.call();
         } finally {
             Thread.currentThread().setName(currentName);
         }
    }
}
