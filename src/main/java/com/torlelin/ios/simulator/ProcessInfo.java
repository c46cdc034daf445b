/*
 * Immutable value describing one process: its pid, a status code, an application flag and a name,
 * all fixed by the constructor; toString prints all four, with the status last in parentheses.
 */
package com.torlelin.ios.simulator;

public class ProcessInfo {
	private final String name;
	private final int pid;
	private final int status;
	private final boolean application;


	public ProcessInfo(int pid, int status, boolean application, String name) {
		this.pid = pid;
		this.status = status;
		this.application = application;
		this.name = name;
	}
	
	@Override
	public String toString() {
		return "{pid : " + this.pid + ", is application : " + this.application + ", name : " + this.name
				+ " (" + this.status + ")}";
	}


	public boolean isApplication() {
		return this.application;
	}

	public int getPid() {
		return pid;
	}

	public String getName() {
		return name;
	}
}
