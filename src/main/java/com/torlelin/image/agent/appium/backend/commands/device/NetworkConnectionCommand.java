/*
 * Sets a requested network mode on Android by switching the airplane-mode, wifi and mobile-data
 * settings through the controller. The mode is a number taken from the "type" entry of the
 * "parameters" map and turned into a NetworkType. Each case sets only the settings it lists, so
 * AIRPLANE leaves wifi and mobile data as they were.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NetworkConnectionCommand extends PlatformCommand {

    private static final String AIRPLANE_MODE_SETTING = "airplane_mode";
    private static final String WIFI_SETTING = "wifi";
    private static final String MOBILE_DATA_SETTING = "mobile_data";

    @Override
    protected void executeOnAndroid() {
        String name = getFirstString("name");
        // Any other "name", including null, makes the command return without changing anything.
        if(!StringUtils.equals("network_connection", name)){
            return;
        }

        Map<String, Object> params = getMap("parameters");
        NetworkType networkType = parseNetworkType(params);
        switch (networkType) {
            case NONE:
                mController.setNetworkConnection(AIRPLANE_MODE_SETTING, false);
                mController.setNetworkConnection(WIFI_SETTING, false);
                mController.setNetworkConnection(MOBILE_DATA_SETTING, false);
                break;
            case AIRPLANE:
                mController.setNetworkConnection(AIRPLANE_MODE_SETTING, true);
                break;
            case WIFI:
                mController.setNetworkConnection(AIRPLANE_MODE_SETTING, false);
                mController.setNetworkConnection(WIFI_SETTING, true);
                mController.setNetworkConnection(MOBILE_DATA_SETTING, false);
                break;
            case DATA:
                mController.setNetworkConnection(AIRPLANE_MODE_SETTING, false);
                mController.setNetworkConnection(WIFI_SETTING, false);
                mController.setNetworkConnection(MOBILE_DATA_SETTING, true);
                break;
            case ALL:
                mController.setNetworkConnection(AIRPLANE_MODE_SETTING, false);
                mController.setNetworkConnection(WIFI_SETTING, true);
                mController.setNetworkConnection(MOBILE_DATA_SETTING, true);
                break;
            default:
                // Any other NetworkType value changes no setting.
                break;
        }
    }

    /**
     * Accepts any value whose toString parses as a double and rounds it to the nearest long, so 2,
     * "2" and 2.4 all give 2. A missing "type" throws NullPointerException, and non-numeric text
     * throws NumberFormatException.
     */
    public static NetworkType parseNetworkType(Map<String, Object> m) {
        return NetworkType.fromNum(Math.round(Double.parseDouble(m.get("type").toString())));
    }
}
