/*
 * Wraps another Completable and forwards each complete call to it unchanged.
 */
package com.torlelin.device;

final class DelegatingCompletion implements Completable {
    final Completable delegate;
    DelegatingCompletion(final Completable completion) {
        this.delegate = completion;
    }

    @Override
    public void complete() {
        delegate.complete();
    }
}
