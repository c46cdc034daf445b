package com.torlelin.device.android.instrumentation;

/**
 * One request to the instrumentation running in the app, sent as JSON. Fields left unset are
 * left out of the JSON.
 */
public class Command {
	private String command;
	private String elementLocator;
	private Integer index;
	private String[] parameters;
	private String operation;
	private String className;
	private Integer x;
	private Integer y;
	private Integer w;
	private Integer h;
	private Integer timeout;

	public void setCommand(String command) {
		this.command = command;
	}

	public void setElementLocator(String elementLocator) {
		this.elementLocator = elementLocator;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setW(int w) {
		this.w = w;
	}

	public void setH(int h) {
		this.h = h;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
