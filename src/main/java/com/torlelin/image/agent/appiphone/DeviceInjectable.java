package com.torlelin.image.agent.appiphone;

/**
 * A device window that input is injected through: it is handed the injector (and the device it
 * injects into) and is told when the device's screen gains or loses the focus.
 */
public interface DeviceInjectable {

	void setInjector(Object injector, Object device);

	void handleFocusChange(boolean outOfFocus);
}
