package com.torlelin.device;

/**
 * A simulated location set on a device, in degrees (altitude in meters, 0 when not given).
 * Read back from a device as JSON with the same field names.
 */
public record MockLocation(double latitude, double longitude, double altitude) {

	public MockLocation(double latitude, double longitude) {
		this(latitude, longitude, 0);
	}
}
