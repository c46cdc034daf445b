/*
 * Keeps block instructions per device. When an app comes to the foreground, it looks up the
 * matching activity block and kills the app if the action is kill. The enum singleton registers
 * itself with DeviceAppDetector in a static initializer, so foreground events arrive once the
 * class is loaded. Instructions sit in a plain HashMap guarded by synchronized methods, while
 * listeners sit in a copy-on-write list. A kill runs on the background executor, and a
 * KillAppTimer thread waits for it.
 */
package com.torlelin.device.appblock;

import com.torlelin.device.appstate.AppDescriptor;
import com.torlelin.device.appstate.DeviceAppDetector;
import com.torlelin.device.appstate.DeviceAppListener;
import com.torlelin.device.app.DeviceAppBlockEventListener;
import com.torlelin.device.block.ActivityBlock;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum AppBlockManager implements DeviceAppListener{
	INSTANCE;
    /**
     * Keyed by device id. Setting instructions again for the same device replaces the earlier set.
     */
    private Map<String, BlockInstractions> map = new HashMap<>();
    /**
     * Copy-on-write lets addListener and removeListener run without synchronization while
     * notifyListeners iterates over a snapshot.
     */
    private List<DeviceAppBlockEventListener> deviceAppBlockEventListeners = new CopyOnWriteArrayList<>();
    static Logger _log = LoggerFactory.getLogger(BlockInstractions.class);

    static {
    	 DeviceAppDetector.INSTANCE.addListener(INSTANCE);
    }

	/**
	 * Rejects a null, empty or whitespace-only device id and null instructions with
	 * InternalException before storing anything.
	 */
	public  synchronized  void setBlockblockInstructions(String deviceId, BlockInstractions blockInstructions) {

		if (deviceId == null)
		{
			throw new InternalException(null, "deviceId is null", "INTERNAL_ERROR");
		}

		if (deviceId.trim().isEmpty() )
		{
			throw new InternalException(null, "deviceId is empty", "INTERNAL_ERROR");
		}

		if (blockInstructions == null)
		{
			throw new InternalException(null, "blockInstructions is null", "INTERNAL_ERROR");
		}
        map.put(deviceId, blockInstructions);
    }

    public  synchronized BlockInstractions getBlockInstructions(String deviceId) {
        return map.get(deviceId);
    }


	/**
	 * Null when the device has no instructions; otherwise the lookup by bundle id is left to
	 * BlockInstractions.
	 */
	public synchronized ActivityBlock findActivityBlock(AppDescriptor app) {
		BlockInstractions blockInstructions = map.get(app.deviceId);
		if (blockInstructions != null) {
			return blockInstructions.findActivityBlock(app.bundleId);
		}
		return null;
	}

	@Override
	public void applicationDidBecomeForeground(AppDescriptor app) {
		// The enum has one constant, so this is the same object as this.
		AppBlockManager instance = AppBlockManager.INSTANCE;
		ActivityBlock activityBlock = instance.findActivityBlock(app);
		performBlockAction(app, activityBlock);
	}

	/**
	 * Does nothing for a null block or a null action. The match ignores case, so KILL and kill
	 * both kill; any other value is only logged.
	 */
	private void performBlockAction(AppDescriptor app, ActivityBlock activityBlock) {
		if (activityBlock != null) {
			String action = activityBlock.getAction();
			if (action != null) {
				// Only kill is supported on iOS
				if (action.equalsIgnoreCase("kill")) {
					_log.debug("The app: " + app.bundleId + " found on the cloud blocks apps list, will kil the app.");
					// Returns once the task and its timer are started, so listeners are told of
					// the kill before it is known to have finished or succeeded.
					killApplicationWithTimeOutInSec(app, 10);
					// fire event to observers
					notifyListeners(app, "kill");
				} else {
					_log.error("Action: " + action + " is not supported on iOS");
				}
			}
		}
	}

	/**
	 * Submits the kill as a named callable, then starts a separate thread that waits up to
	 * timeoutInSec for it and logs an error if it fails or overruns.
	 */
	private void killApplicationWithTimeOutInSec(AppDescriptor app, long timeoutInSec) {
		KillAppCallable killAppcallable = new KillAppCallable(this, app);
		Future<Void> future = BackgroundExecutor.getInstance().submitNamedCallable("killerAppCallable", killAppcallable);
		new KillAppTimer(this, future,timeoutInSec,app).start();
	}


	/**
	 * Background transitions trigger no block action.
	 */
	@Override
	public void applicationDidBecomeBackground(AppDescriptor app) {

	}

	public void addListener(DeviceAppBlockEventListener eventListener) {
		this.deviceAppBlockEventListeners.add(eventListener);
	}

	public void removeListener(DeviceAppBlockEventListener eventListener) {
		this.deviceAppBlockEventListeners.remove(eventListener);
	}

	/**
	 * Listeners are called in turn. An exception from one is logged, and the rest still run.
	 */
	public void notifyListeners(AppDescriptor app, String evt) {
		for (DeviceAppBlockEventListener deviceAppBlockEventListener : deviceAppBlockEventListeners) {
			try {
				deviceAppBlockEventListener.onAppBlockEvent(app.bundleId,evt);
			} catch (Exception ecx) {
				_log.warn("onAppBlockEvent listener has failed", ecx);
			}
		}
	}


}
