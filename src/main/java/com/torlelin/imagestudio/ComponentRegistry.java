package com.torlelin.imagestudio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.torlelin.device.Device;

/**
 * The components that work beside each device (such as its video recorder), one of each type for a
 * device, found by the device's serial number.
 */
public class ComponentRegistry {
	private static final ComponentRegistry instance = new ComponentRegistry();

	private final Map<String, Map<ComponentType, Object>> components = new ConcurrentHashMap<>();

	public static ComponentRegistry getInstance() {
		return instance;
	}

	/**
	 * Registers the component for the device's serial number, in place of any of that type. A device
	 * with no serial number yet cannot be looked up, and nothing is registered for it.
	 */
	public void register(Device device, ComponentType type, Object component) {
		String serialNumber = device.getSerialNumber();
		if (serialNumber != null) {
			components.computeIfAbsent(serialNumber, serial -> new ConcurrentHashMap<>()).put(type, component);
		}
	}

	/** The component of that type registered for the serial number; null when there is none. */
	public Object get(String serialNumber, ComponentType type) {
		if (serialNumber == null) {
			return null;
		}
		Map<ComponentType, Object> forDevice = components.get(serialNumber);
		return forDevice == null ? null : forDevice.get(type);
	}

	public Object getComponent(String serialNumber, ComponentType type) {
		return get(serialNumber, type);
	}
}
