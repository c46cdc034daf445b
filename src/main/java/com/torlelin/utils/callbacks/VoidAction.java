/*
 * Callback that takes no arguments and returns nothing, usable as a lambda.
 */
package com.torlelin.utils.callbacks;

@FunctionalInterface
public interface VoidAction {
    void run();
}
