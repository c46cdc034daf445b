package com.torlelin.cloudagent.api;

/**
 * Told by the accessibility inspector of an iOS device when the focused element changes; the
 * argument holds all attributes of the new element, or null when none is focused.
 */
public interface AccessibilityInspectorCallback {

	void focusedElementDidChange(String element);
}
