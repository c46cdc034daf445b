package com.torlelin.device;

/** Interface for resolving device properties by name. */
/**
 * Resolves device property by given name
 * 
 * @param device-
 *            given device
 * @param name-
 *            given property name
 * @return property value
 */
interface PropertyResolver {

  /**
   * Looks up one named property of the given device and returns its value.
   */
  String resolveProperty(Device device, String name);

}
