/*
 * Creates a ScreenHandler for a device and reports the handler class.
 */
package com.torlelin.device;

public interface ScreenFactory {
	Class<? extends ScreenHandler> getScreenClass();
	ScreenHandler createScreen(Device device);
}
