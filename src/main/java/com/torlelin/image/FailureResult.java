package com.torlelin.image;

/**
 * The outcome of an operation that failed, holding the error text.
 */
public class FailureResult extends OperationResult {
	public FailureResult(String error) {
		super(error, true);
	}
}
