/*
 * Window that shows a device's screen, and a Recorder. It covers visibility, size, position, title
 * and status message, temporary overlays (rectangle, arrow, sight), always-on-top, a closing
 * listener, an input injector and analog recording. Every member is abstract, so implementations
 * supply all the behavior.
 */
package com.torlelin.device;

import com.torlelin.recorder.Recorder;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

public interface DeviceWindow extends Recorder {

	ScreenOverlay getPanel();

	boolean isVisible();

	Dimension getSize();

	Point getLocationOnScreen();

	void setStatusMessage(String status);

	void toFront();

	void displayTmpRectangle(Rectangle rect);

	double displayTmpArrow(Point start, Point end, boolean cmd, boolean wasTrail);

	void displayTmpSight(Point picule, int imageX, int imageY);

	void setTitle(String title);

	void dispose();

	JComponent getDeviceScreen();

	void setAlwaysOnTop(boolean aot);

	Object getMultiplierSwitch();

	Object getDialog();

	Object getScreenListener();

	String getTitle();


	void setLocation(Point location);

	void setLocationByPlatform(boolean b);

	void setClosingListener(Device disconnect);

	void setVisible(boolean b);

	void setInjector(Object autoInject, Object mouse);

	void setAnalogRecording(boolean state);

}
