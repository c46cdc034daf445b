/*
 * Maps each location mode to the string used as its setting value; high accuracy joins both
 * providers in one comma-separated value.
 */
package com.torlelin.device.android;

/**
 * Location provider modes and their setting values.
 */
public enum LocationProvider {
    GPS("gps"),
    NETWORK("network"),
    HIGH_ACCURACY("gps,network"),
    NO_LOCATION_SERVICES("' '");

    private final String service;

    LocationProvider(String service) {
        this.service = service;
    }

    public String value() {
        return service;
    }
}
