/*
 * Chooses when a stop happens: deferred, now asynchronously, or now synchronously.
 */
package com.torlelin.device.android.minicap;

public enum StopTiming {

	PUT_OFF,
	NOW_ASYNCHRONEOUSLY,
	NOW_SYNCHRONEOUSLY;
}
