/*
 * Holds two fixed sets of touch-gesture thresholds: one for large devices and one for every other
 * state. forType chooses between them. Both profiles are shared static objects with public fields,
 * so a change made through a returned object is seen by every later caller.
 */
package com.torlelin.recorder;

import imagestudio.model.DeviceState;

public final class TouchTiming {
	/**
	 * Arguments map to fields by position, except the third and fourth become maxGap and minCount.
	 * transitionalDelay is unused, and scrollStep is fixed at 20. For example, smallProfile gets
	 * maxGap 120, minCount 4, holdTimeout 5000 and retryCount 3.
	 */
	private TouchTiming(int minDistance, int maxDistance, int minTime, int maxTime, int holdTimeout, int transitionalDelay, int retryCount, int longPressTimeout, int swipeMinSteps, int swipeMaxSteps, int swipeDelay, int flickCount, int scrollStep) {
		this.minDistance = minDistance;
		this.maxDistance = maxDistance;
		this.maxGap = minTime;
		this.minCount = maxTime;
		this.holdTimeout = holdTimeout;
		this.retryCount = retryCount;
		this.longPressTimeout = longPressTimeout;
		this.swipeMinSteps = swipeMinSteps;
		this.swipeMaxSteps = swipeMaxSteps;
		this.swipeDelay = swipeDelay;
		this.flickCount = flickCount;
		this.scrollStep = 20;
	}

	public int minDistance;
	public int maxDistance;
	public int maxGap;
	public int minCount;
	
	public int swipeMinSteps;
	public int swipeMaxSteps;
	public int swipeDelay;
	
	int flickCount;
	int scrollStep;

	/**
	 * LARGE gets largeProfile and every other state gets smallProfile. A null type throws
	 * NullPointerException.
	 */
	public static TouchTiming forType(DeviceState type) {
		TouchTiming timing;
		switch (type) {
			case LARGE:
				timing = largeProfile;
				break;
			default:
				timing = smallProfile;
		}
		return timing;
	}

	public int holdTimeout;
	public int retryCount;

	public int longPressTimeout;

	public static TouchTiming smallProfile = new TouchTiming(
			20, 60
			, 120, 4
			, 5000, 5000
			, 3, 5000
			, 30, 90, 180, 4, 20
	);
	public static TouchTiming largeProfile = new TouchTiming(
			40, 80
			, 160, 15
			, 22500, 15000
			, 15, 22500
			, 50, 100, 200, 10, 20
	);
}
