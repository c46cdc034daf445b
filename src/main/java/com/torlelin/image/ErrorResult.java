package com.torlelin.image;

/**
 * The result of an operation that failed without a result text.
 */
public class ErrorResult extends OperationResult {

	public ErrorResult() {
		super(null, true);
	}
}
