/*
 * Three-valued answer: YES, NO, or UN_KNOWN when neither applies.
 */
package com.torlelin.device;

public enum TriState {
	 YES , NO , UN_KNOWN 
}
