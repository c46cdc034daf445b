package com.torlelin.monitor;

import java.util.Date;

/**
 * The name of the test state that began at the given time, so samples can be matched to it.
 */
public class TestState {
	private final Date time;
	private final String name;

	public TestState(Date time, String name) {
		this.time = time;
		this.name = name;
	}

	public Date getTime() {
		return time;
	}

	public String getName() {
		return name;
	}
}
