package com.torlelin.uiautomator.test.monitor;

/**
 * The unit a standalone battery monitor reports drain in: milliampere-hours, or percent of the
 * battery's full capacity.
 */
public enum DrainUnit {
	MAH,
	PERCENT
}
