/*
 * Reads the Android secure setting that lists allowed location providers, then writes one shared
 * flag to both the GPS and the network location-service properties on the controller.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

public class LocationServicesCommand extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        String result =
                (String) mController.run("settings get secure location_providers_allowed")
                        .get("text");
        // Missing or whitespace-only output gives "true"; any non-blank provider list gives
        // "false".
        String gpsLocationService =  result == null || result.trim().isEmpty() ? "true" : "false";
        mController.setProperty("location.service.gps", gpsLocationService);
        mController.setProperty("location.service.network", gpsLocationService );
    }
}
