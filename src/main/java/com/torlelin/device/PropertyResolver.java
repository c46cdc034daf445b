/*
 * Resolves a property value string in the context of a device.
 */
package com.torlelin.device;

interface PropertyResolver {
    String resolve(Device device, String propertyValue);
}
