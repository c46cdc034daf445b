package com.torlelin.service;

/**
 * The outcome of a request to the automation assistant service: whether it succeeded and why.
 */
public class ServiceResult {
	private final boolean success;
	private final String reason;

	public ServiceResult(boolean success, String reason) {
		this.success = success;
		this.reason = reason;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getReason() {
		return reason;
	}
}
