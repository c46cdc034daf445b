package com.torlelin.device.mirror;

import com.torlelin.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Hands the frames and connection changes of each device to the listeners registered for it. A
 * listener is registered under a key of the caller's choice; an event comes from the device
 * itself or from an object standing for it (an injector context), matched by equals.
 */
public enum DeviceEventBus {
	INSTANCE;

	private static final Logger _log = Logger.getLogger(DeviceEventBus.class);

	private final Map<Device, Map<Object, ConnectionListener>> listeners = new ConcurrentHashMap<>();

	public void addListener(Device device, Object key, ConnectionListener listener) {
		listeners.computeIfAbsent(device, d -> new ConcurrentHashMap<>()).put(key, listener);
	}

	/**
	 * Removes what was registered under the key, or the listener itself when the key is one; a
	 * null device removes it from every device.
	 */
	public void removeListener(Device device, Object keyOrListener) {
		for (Map.Entry<Device, Map<Object, ConnectionListener>> entry : listeners.entrySet()) {
			if (device == null || device.equals(entry.getKey())) {
				entry.getValue().entrySet().removeIf(e -> e.getKey().equals(keyOrListener) || e.getValue() == keyOrListener);
			}
		}
	}

	public void fireNewCaptureEvent(DeviceScreen screen) {
		for (ConnectionListener listener : listenersOf(screen.getSource())) {
			try {
				listener.handleNewScreenData(screen);
			} catch (Exception e) {
				_log.warn("Screen listener failed", e);
			}
		}
	}

	public void fireNewConectionEvent(Object source, boolean connected) {
		for (Map.Entry<Device, Map<Object, ConnectionListener>> entry : listeners.entrySet()) {
			if (!entry.getKey().equals(source)) {
				continue;
			}
			for (ConnectionListener listener : entry.getValue().values()) {
				if (listener instanceof ScreenDataListener) {
					try {
						((ScreenDataListener) listener).onConnectionChange(entry.getKey(), connected);
					} catch (Exception e) {
						_log.warn("Connection listener failed", e);
					}
				}
			}
		}
	}

	private List<ConnectionListener> listenersOf(Object source) {
		List<ConnectionListener> result = new ArrayList<>();
		for (Map.Entry<Device, Map<Object, ConnectionListener>> entry : listeners.entrySet()) {
			if (entry.getKey().equals(source)) {
				result.addAll(entry.getValue().values());
			}
		}
		return result;
	}
}
