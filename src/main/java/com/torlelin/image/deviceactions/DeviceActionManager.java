/*
 * Routes every device action through one shared instance. addNewAction drops null actions and
 * actions for offline devices, passes atomic actions to the tracker and notifies listeners of
 * queueing on the caller's thread. It then hands the action to the device's executor, which is
 * created lazily or on deviceAdded and stored under the device serial number. Executor threads
 * call back doBeforeAction and doAfterAction, which fan out to every listener in registration
 * order; a listener's exception is logged so the rest still run. deviceRemoved removes the
 * device's executor and stops it.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.appiphone.TouchActionInterceptor;
import com.torlelin.image.deviceactions.action.AtomicAction;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.multiplier.MultiplierListener;
import com.torlelin.recorder.DeviceActionRecorder;

import imagestudio.ImageStudioApp;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Singleton that queues device actions per device, runs them on executor
 * threads and notifies the registered listeners.
 */
public enum DeviceActionManager implements DeviceListener {
	INSTANCE;

	/**
	 * Package-visible so that DeviceActionExecutor logs through this logger.
	 */
	Logger _log;

	private ActionTracker aggregator;
	private ExecutorService deviceActionExecutorService;

	private Set<DeviceActionListener> deviceActionListeners;
	/**
	 * Maps each device serial number to its executor. At most one executor exists per serial at a
	 * time.
	 */
	private Map<String, DeviceActionExecutor> deviceActionExecutorManager;

	DeviceActionManager() {
		this._log = Logger.getLogger(DeviceActionManager.class);
		this.aggregator = ActionTracker.INSTANCE;
		// Executor threads can iterate this set while listeners are added or removed. Iteration
		// follows insertion order, so NativeDataCollector runs before TouchActionInterceptor and the recording
		// handler.
		this.deviceActionListeners = new CopyOnWriteArraySet();
		this.deviceActionExecutorManager = new ConcurrentHashMap();
		// A cached pool starts a thread whenever none is idle. Each executor's loop occupies its
		// thread until it is stopped, so every device gets its own thread.
		deviceActionExecutorService = Executors.newCachedThreadPool();
		// Registering as a device listener lets deviceAdded and deviceRemoved drive the executor
		// lifecycle.
		DeviceManager.getInstance().addDeviceListener(this);

		addDeviceActionListener(new NativeDataCollector());
		addDeviceActionListener(new DeviceStateListener());
		addDeviceActionListener(new TouchActionInterceptor());
		addDeviceActionListener(ActionAnalyzer.getInstance());
		// These flags are read only once, when INSTANCE is constructed, so changing them later
		// does not add the multiplier or recording listeners.
		if (ImageStudioApp.multiplierEnabled) {
			addDeviceActionListener(MultiplierListener.getInstance());
		}

		if (AppConfig.isRecording) {
			DeviceActionListener adbRecordingHandler = DeviceActionRecorder.getInstance();
			addDeviceActionListener(adbRecordingHandler);
		}
	}
	/**
	 * Input events (by hash code) already turned into an action. Entries are only ever added, so an
	 * event is queued once however often it is dispatched.
	 */
	private static final Map<Integer, Boolean> pressedKeys = new ConcurrentHashMap<Integer, Boolean>();

	/**
	 * Returns true once the code has been marked, and stays true for the life of the process.
	 */
	static boolean isKeyPressed(int keyCode) {
		return pressedKeys.containsKey(keyCode);
	}

	static void markKeyPressed(int keyCode) {
		pressedKeys.put(keyCode, true);
	}

	public void addNewAction(DeviceAction action) {
		if (action == null) {
			return;
		}
		DeviceActionExecutor deviceActionExecutor = getDeviceActionExecutor(action.getDevice());
		// The executor is created before this check, so even an offline device gets one, but its
		// action is dropped.
		if (deviceActionExecutor.isDeviceOffline()) {
			return;
		}
		if ((AtomicAction.class.isInstance(action))) {
			this.aggregator.add((AtomicAction) action);
		}

		// Listeners are told on the caller's thread, before the action is enqueued, so
		// actionQueued always precedes doBeforeAction for the same action.
		for (DeviceActionListener deviceActionListener : this.deviceActionListeners)
			try {
				deviceActionListener.actionQueued(action);
			} catch (Exception ex) {
				this._log.error("Error in listener's actionQueued.");
			}
		deviceActionExecutor.addNewAction(action);
	}

	/**
	 * The lookup takes no lock. On a miss, startDeviceActionExecutor checks again under the lock,
	 * so concurrent first calls for one device still create a single executor.
	 */
	private DeviceActionExecutor getDeviceActionExecutor(Device device) {
		DeviceActionExecutor deviceActionExecutor = this.deviceActionExecutorManager
				.get(device.getDeviceInfo().getSerialNumber());
		if (deviceActionExecutor == null) {
			deviceActionExecutor = startDeviceActionExecutor(device);
		}
		return deviceActionExecutor;
	}

	private synchronized DeviceActionExecutor startDeviceActionExecutor(Device device) {
		DeviceActionExecutor deviceActionExecutor = this.deviceActionExecutorManager
				.get(device.getDeviceInfo().getSerialNumber());
		if (deviceActionExecutor == null) {
			deviceActionExecutor = new DeviceActionExecutor(this, device);
			this.deviceActionExecutorManager.put(device.getDeviceInfo().getSerialNumber(), deviceActionExecutor);
			// The future is kept so that stopExecutor can cancel the task and interrupt its
			// thread.
			Future future = deviceActionExecutorService.submit(deviceActionExecutor);
			deviceActionExecutor.setFuture(future);
		}
		return deviceActionExecutor;
	}

	final void doBeforeAction(DeviceAction action) {
		for (DeviceActionListener deviceActionListener : this.deviceActionListeners)
			try {
				deviceActionListener.doBeforeAction(action);
			} catch (Exception ex) {
				this._log.error("Error in listener's doBeforeAction.", ex);
			}
	}

	final void doAfterAction(DeviceAction action) {
		for (DeviceActionListener deviceActionListener : this.deviceActionListeners)
			try {
				deviceActionListener.doAfterAction(action);
			} catch (Exception ex) {
				this._log.error("Error in listener's doAfterAction.");
			}
	}

	public void addDeviceActionListener(DeviceActionListener deviceActionListener) {
		this.deviceActionListeners.add(deviceActionListener);
	}

	public void removeDeviceActionListener(DeviceActionListener deviceActionListener) {
		this.deviceActionListeners.remove(deviceActionListener);
	}

	/**
	 * Returns null when the device has no executor or its executor is waiting between actions.
	 */
	public DeviceAction getCurrentExecutingAction(Device device) {
		DeviceActionExecutor deviceActionExecutor = this.deviceActionExecutorManager
				.get(device.getDeviceInfo().getSerialNumber());
		if (deviceActionExecutor != null) {
			return deviceActionExecutor.getCurrentAction();
		}
		return null;
	}

	@Override
	public void deviceEdited(Device device) {
	}

	@Override
	public void stopRecording(Device device) {
	}

	@Override
	public void deviceStatusChange(Device device, DeviceStatus deviceStatus) {
	}

	/**
	 * Spawn a new device action executor when a new device was added
	 *
	 */
	@Override
	public void deviceAdded(Device device) {
		startDeviceActionExecutor(device);
	}

	/**
	 * Stop the device action executor when a device was removed
	 *
	 */
	@Override
	public void deviceRemoved(Device device) {
		String serialNumber = device.getDeviceInfo().getSerialNumber();
		// The executor is removed before it is stopped, so a later action for the same serial
		// number starts a fresh executor.
		DeviceActionExecutor deviceActionExecutor = deviceActionExecutorManager.remove(serialNumber);
		if (deviceActionExecutor != null) {
			deviceActionExecutor.stopExecutor();
		}
	}
}
