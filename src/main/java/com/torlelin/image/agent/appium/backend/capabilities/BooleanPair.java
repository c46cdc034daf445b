/*
 * Immutable pair of two boolean values, read directly through its public final fields.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public class BooleanPair {
    public final boolean first;
    public final boolean second;

    public BooleanPair(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
