/*
 * Exposes where a pointer action landed: its screen point, the located element and its text,
 * image-derived bounds, the UI tree target, and the web-dump element.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.WebDumpNode;
import com.torlelin.image.tree.UiNode;
import com.torlelin.recorder.element.ElementInfo;

import java.awt.Point;
import java.awt.Rectangle;

public abstract interface PointTarget {
	Point getPoint();

	ElementInfo getLocator();

	String getLocatorText();

	Rectangle getBounds();

	UiNode getTarget();

	WebDumpNode getWebElement();
}
