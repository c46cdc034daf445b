package com.torlelin.device.android;

/**
 * How often the device side sends screens: RUN streams freely, PAUSE stops, RATE_500 and RATE_3000
 * throttle to one screen per 500 or 3000 ms, ONCE sends a single screen. The name is what goes to the device.
 */
public enum ScreenRunMode {
	RUN, PAUSE, RATE_500, RATE_3000, ONCE
}
