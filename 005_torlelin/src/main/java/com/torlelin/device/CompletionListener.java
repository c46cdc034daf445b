/*
 * Declares a single no-argument callback, complete(), returning nothing.
 */
package com.torlelin.device;

public interface CompletionListener {
	void complete();
}
