/*
 * A Guava string predicate whose apply never reads the stored controller.
 */
package com.torlelin.device;

import com.google.common.base.Predicate;

/**
 * Accepts any non-empty string, including whitespace-only ones.
 */
class NonEmptyPredicate implements Predicate<String> {
    final IosDeviceController device;

    NonEmptyPredicate(final IosDeviceController device) {
        this.device = device;
    }

    @Override
    public boolean apply(final String s) {
        // A null string throws NullPointerException here rather than returning false.
        return !s.isEmpty();
    }
}
