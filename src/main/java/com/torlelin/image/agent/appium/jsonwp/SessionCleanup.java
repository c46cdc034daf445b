package com.torlelin.image.agent.appium.jsonwp;

import com.torlelin.image.agent.appium.backend.commands.CommandFactory;

import java.util.Map;

/**
 * Forgets a session that ended or failed to start: its command factory and the browser driver
 * session kept for its device (sessionCapabilities is keyed by the device serial that the
 * factory's web URL holds).
 */
final class SessionCleanup {

	private SessionCleanup() {
	}

	static void removeSession(String sessionId, Map<String, CommandFactory> sessions, Map<String, String> sessionCapabilities) {
		if (sessionId == null) {
			return;
		}
		CommandFactory factory = sessions.remove(sessionId);
		if (factory != null && factory.getWebUrl() != null) {
			sessionCapabilities.remove(factory.getWebUrl());
		}
	}
}
