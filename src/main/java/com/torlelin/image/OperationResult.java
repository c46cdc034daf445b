package com.torlelin.image;

/**
 * The outcome of an operation on a device element: its text result, or the error text when it
 * failed.
 */
public class OperationResult {
	private String result;
	private final boolean error;

	public OperationResult(String result, boolean error) {
		this.result = result;
		this.error = error;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isError() {
		return error;
	}

	public boolean isSucceed() {
		return !error;
	}

	@Override
	public String toString() {
		return (error ? "Error: " : "") + result;
	}
}
