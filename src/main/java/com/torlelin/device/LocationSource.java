package com.torlelin.device;

/**
 * What a device hands one of its DeviceCapability jobs to, such as location mocking or alert
 * handling.
 */
public interface LocationSource {
}
