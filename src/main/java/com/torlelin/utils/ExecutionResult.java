package com.torlelin.utils;

/**
 * The outcome of a wait on a process: its state and, as result, the output read so far (a
 * {@link ProtectedByteArraySnapshot}) or, for {@link ResultState#EXCEPTION}, the exception.
 */
public class ExecutionResult {
	public final Object result;
	private final ResultState state;

	ExecutionResult(ResultState state, Object result) {
		this.state = state;
		this.result = result;
	}

	public ResultState getState() {
		return state;
	}

	@Override
	public String toString() {
		return state + ": " + result;
	}
}
