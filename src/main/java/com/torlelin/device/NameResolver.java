package com.torlelin.device;

/**
 * Device name translation.
 * 
 */
interface NameResolver {

	/**
	 * Resolve a device name for the given device.
	 * 
	 * @param accessSpec
	 *            AbstractDevice
	 * @param deviceName
	 *            String
	 * @return String
	 */
	String resolve(AbstractDevice accessSpec, String deviceName);
}
