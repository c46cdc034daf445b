/*
 * A three-valued answer: yes, no or not known.
 */
package com.torlelin.device;

public enum TriState {
    YES, NO, UN_KNOWN;
}
