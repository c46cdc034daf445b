package com.torlelin.device;

public interface ResultListener {
	/**
	 * Receives the request whose result is being reported.
	 */
	public void onResult(final CommandRequest request);
}
