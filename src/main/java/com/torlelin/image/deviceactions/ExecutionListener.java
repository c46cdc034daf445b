/*
 * Callbacks the executor thread invokes for each dequeued action, one before execution and one
 * after it.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.action.DeviceAction;

public interface ExecutionListener {

	void doBeforeAction(DeviceAction deviceAction);

	void doAfterAction(DeviceAction deviceAction);
}
