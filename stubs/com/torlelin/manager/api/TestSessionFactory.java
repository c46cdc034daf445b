/*
 * Stand-in for com.torlelin.manager.api.TestSessionFactory (the reporting server's client
 * library, not on Maven Central).
 */
package com.torlelin.manager.api;

public class TestSessionFactory {

	private TestSessionFactory() {
	}

	/** A session for a test of the given name, to be completed with the server and sign-in. */
	public static TestSession create(String testName) {
		return new TestSession(testName);
	}
}
