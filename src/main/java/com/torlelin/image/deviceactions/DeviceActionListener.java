package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.action.DeviceAction;

/**
 * Told by DeviceActionManager of each action: when it is queued, and before and after it runs on
 * its device.
 */
public interface DeviceActionListener {

	/**
	 * Listeners that only watch the execution take no note of the queueing.
	 */
	default void actionQueued(DeviceAction action) {
	}

	void doBeforeAction(DeviceAction action);

	void doAfterAction(DeviceAction action);
}
