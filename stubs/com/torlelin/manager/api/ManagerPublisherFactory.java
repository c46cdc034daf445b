/*
 * Stand-in for com.torlelin.manager.api.ManagerPublisherFactory (the reporting server's client
 * library, not on Maven Central).
 */
package com.torlelin.manager.api;

public class ManagerPublisherFactory {

	private ManagerPublisherFactory() {
	}

	/** A publisher of the session's test; the test is opened on the server here. */
	public static ManagerPublisher create(TestSession session) {
		return new ManagerPublisher(session);
	}
}
