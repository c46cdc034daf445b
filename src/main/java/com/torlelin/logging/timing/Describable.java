/*
 * Supplies a text description of the implementing object.
 */
package com.torlelin.logging.timing;

public interface Describable {
    String getDescription();
}
