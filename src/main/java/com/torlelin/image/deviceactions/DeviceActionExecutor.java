/*
 * Runs one device's actions one at a time, in the order they were queued. Producers call
 * addNewAction to put actions on an unbounded blocking queue, and run, on a pool thread, takes
 * them and wraps each execution in the manager's before and after listener callbacks.
 * currentAction holds the action being run so the manager can report it. stopExecutor clears the
 * running flag and cancels the future, whose interrupt breaks the blocking take, so setFuture must
 * be called first.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.deviceactions.action.DeviceAction;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class DeviceActionExecutor implements Runnable {
	private Device device;
	private DeviceAction currentAction;
	private BlockingQueue<DeviceAction> actionQueue;
	private Future<?> future;
	/**
	 * Set true when run starts and false in stopExecutor. Clearing it alone does not wake a thread
	 * blocked in take, which is why stopExecutor also cancels the future.
	 */
	private volatile AtomicBoolean running;
	final DeviceActionManager manager;

	public DeviceActionExecutor(DeviceActionManager manager, Device device) {
		this.manager = manager;
		this.device = device;
		this.future = null;
		this.currentAction = null;
		this.running = new AtomicBoolean(false);
		this.actionQueue = new LinkedBlockingQueue();
	}

	@Override
	public void run() {
		this.running.set(true);
		Thread currentThread = Thread.currentThread();
		currentThread.setName("Action executor - " + this.device.getDeviceInfo().getName());
		while (this.running.get()) {
			try {
				// Blocks until an action arrives. The interrupt caused by cancelling the future
				// surfaces here and ends the loop.
				currentAction = actionQueue.take();
				executeCurrentAction();
			} catch (InterruptedException ex) {
				manager._log.debug("Terminate action executor thread - " + this.device.getDeviceInfo().getName());
				break;
			} catch (Exception ex) {
				manager._log.error("Exception during process of an action on device "
						+ this.device.getDeviceInfo().getName());
			}
		}
	}

	final boolean isDeviceOffline() {
		boolean isOffline = false;
		// Only remote devices can be reported offline. A local device, or one without device info,
		// always counts as online.
		if (this.device.getDeviceInfo() != null && this.device.getDeviceInfo().isRemote()) {
			isOffline = this.device.getState() == DeviceStatus.Offline;
		}
		return isOffline;
	}

	private void executeCurrentAction() {
		manager.doBeforeAction(currentAction);
		// The execution time is stamped after the before-listeners have run, immediately before
		// execute.
		currentAction.setExecutionTime(System.currentTimeMillis());
		currentAction.execute();
		manager.doAfterAction(currentAction);
		currentAction = null;
	}

	final void addNewAction(DeviceAction deviceAction) {
		try {
			actionQueue.put(deviceAction);
		} catch (InterruptedException ex) {
			manager._log.warn("Failed to add action - " + deviceAction.getClass().getSimpleName() + " to device "
					+ this.device.getDeviceInfo().getName());
		}
	}

	final void stopExecutor() {
		this.running.set(false);
		// Requires setFuture to have been called, because future is null until then.
		this.future.cancel(true);
	}

	final void setFuture(Future<?> future) {
		this.future = future;
	}

	final DeviceAction getCurrentAction() {
		return this.currentAction;
	}
}
