/*
 * Returns the device location as a latitude/longitude/altitude map. On Android, GPS and network
 * location services are switched on through properties before the read. Altitude starts as 0, and
 * every value passes through the whole-number adjustment.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Get the current geo location
 */
public class GetLocation extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        mController.setProperty("location.service.gps", "true");
        mController.setProperty("location.service.network", "true");
        setResult(getLocationMap());
    }

    @Override
    protected void executeOnIos() {
        setResult(getLocationMap());
    }

    private ImmutableMap<String, Double> getLocationMap() {
        Map res = mController.getLocation();
        // The controller map must hold numeric text under "latitude" and "longitude", or parsing
        // throws.
        double latitude = Double.parseDouble(res.get("latitude").toString());
        double longitude = Double.parseDouble(res.get("longitude").toString());
        double altitude = 0;
        return ImmutableMap.of(
                "latitude", adjustWholeValue(latitude),
                "longitude", adjustWholeValue(longitude),
                "altitude", adjustWholeValue(altitude));
    }

    /**
     * Adds 0.000001 to a value with no fractional part, so whole values come out with a fraction:
     * 32.0 becomes 32.000001 and altitude 0 becomes 0.000001, while 31.5 is unchanged.
     */
    private static double adjustWholeValue(double value) {
        return Math.round(value) == value ? value + 0.000001 : value;
    }
}
