package com.torlelin.image;

/**
 * The outcome of an operation that succeeded and has no text result.
 */
public class SuccessResult extends OperationResult {
	public SuccessResult() {
		super(null, false);
	}
}
