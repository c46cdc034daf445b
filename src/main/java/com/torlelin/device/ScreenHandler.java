/*
 * Controls a device screen's lifecycle and holds its DeviceWindow.
 */
package com.torlelin.device;

public interface ScreenHandler {
	void start();
	void stop();
	DeviceWindow getScreen();
	void setScreen(DeviceWindow screen);
	boolean isActive();
	void initScreen();
}
