/*
 * Read-only view of a recorded screen action: its point, the data captured there before and after
 * the action, the image region around it, and the native and web elements found at that point.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.recorder.data.NativeData;

import java.awt.Point;
import java.awt.Rectangle;

public interface ActionRecord {

	Point getPoint();

	NativeData getPreNativeData();

	NativeData getPostNativeData();

	String getPreWebElement();

	String getPostWebElement();

	Rectangle getImageRectangle();

	int getPreNativeIndex();

	ViewNode getPreNativeSearchElement();

	WebDumpLoader getPreWebDump();

	WebElementNode getPreWebSearchElement();
}
