/*
 * One picker action: execute runs it and returns an OperationResult, and getDescription supplies
 * its success log line.
 */
package com.torlelin.image.agent.commands.picker;

import com.torlelin.image.OperationResult;

public interface PickerOperation {
	OperationResult execute();

	String getDescription();
}
