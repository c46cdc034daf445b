/*
 * Lists the named run, pause, once and two rate states; the enum declares no fields or methods.
 */
package com.torlelin.device;

public enum DeviceListener {
	RUN,
	PAUSE,
	ONCE,
	RATE_500,
	RATE_3000,
	
}
