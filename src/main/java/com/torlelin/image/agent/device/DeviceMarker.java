package com.torlelin.image.agent.device;

/**
 * Marker type without state.
 */
public class DeviceMarker {
}
