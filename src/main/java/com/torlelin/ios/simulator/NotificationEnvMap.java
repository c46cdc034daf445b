/*
 * Environment map for SpringBoard injection, preloaded with SB_NOTIFICATION_FILE_PATH set to the
 * file path given at construction.
 */
package com.torlelin.ios.simulator;

import java.util.HashMap;

class NotificationEnvMap extends HashMap<String, String> {

    final String filePath;
    final IosSimulatorControl owner;

    NotificationEnvMap(IosSimulatorControl owner, String filePath) {
        super();
        this.owner = owner;
        this.filePath = filePath;
        put("SB_NOTIFICATION_FILE_PATH", this.filePath);
    }

}
