/*
 * Sets the device location from the "location" map's latitude and longitude, which are passed as
 * strings, then tells the session.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Map;

public class SetLocationCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        Map c = (Map) this.context.getParams().asMap().get("location");
        Double lat = (Double) c.get("latitude");
        Double lon = (Double) c.get("longitude");
        // Concatenation turns a missing coordinate into the text "null" rather than failing here.
        mController.setLocation(lat + "", lon + "");
        session.onLocationChanged();
    }
}
