package com.torlelin.node.server.operations.data;

/**
 * The exec node server's answer to a command, sent as JSON: the command's id, whether it
 * succeeded, and its result or error message.
 */
public class Response {
	private String id;
	private boolean status;
	private String message;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
