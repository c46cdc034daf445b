package com.torlelin.image.agent.appium.backend.commands;

/**
 * The keys under which the agent's command responses carry their values.
 */
public enum PropertyName {
	TEXT("text"),
	TEXT_ARRAY("textArray"),
	FOUND("found"),
	STATUS("status");

	public final String keyName;

	PropertyName(String keyName) {
		this.keyName = keyName;
	}
}
