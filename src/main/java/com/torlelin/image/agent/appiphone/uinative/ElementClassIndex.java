package com.torlelin.image.agent.appiphone.uinative;

/**
 * UI automation element classes that the native element code names. UIAView is the generic view,
 * which a node of no more specific class is described as.
 */
public enum ElementClassIndex {
	UIAView
}
