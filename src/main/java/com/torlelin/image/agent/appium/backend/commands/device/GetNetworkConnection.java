/*
 * On Android, reports the connection state as a NetworkType bit mask. Airplane mode is checked
 * first; when it is on, mask 1 is returned without querying the others. Otherwise both wifi and
 * mobile data on gives 6, wifi alone 2, data alone 4, and neither 0.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

/**
 * Get the network connection mode
 */
public class GetNetworkConnection extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        // The comparison with "true" is exact and case-sensitive.
        boolean isAirplaneModeEnabled = "true".equals(
                mController.getNetworkConnection(NetworkType.AIRPLANE.keyName).get("text").toString());

        if (isAirplaneModeEnabled) {
            setResult(NetworkType.AIRPLANE.bitMask);
            return;
        }

        boolean wifiOn = "true".equals(
                mController.getNetworkConnection(NetworkType.WIFI.keyName).get("text").toString());
        boolean dataOn = "true".equals(
                mController.getNetworkConnection(NetworkType.DATA.keyName).get("text"));

        if (wifiOn && dataOn) {
            setResult(NetworkType.ALL.bitMask);
        } else if (wifiOn) {
            setResult(NetworkType.WIFI.bitMask);
        } else if (dataOn) {
            setResult(NetworkType.DATA.bitMask);
        } else {
            setResult(NetworkType.NONE.bitMask);
        }
    }
}
