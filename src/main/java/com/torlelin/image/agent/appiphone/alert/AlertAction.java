package com.torlelin.image.agent.appiphone.alert;

/**
 * How the alerts of an iOS application are handled: not at all, dismissed, accepted, or by the
 * user's own handling.
 */
public enum AlertAction {
	NONE,
	DISMISS,
	ACCEPT,
	CUSTOM
}
