/*
 * Receives messages from the native instruments library and writes them to the AppLauncher log,
 * tagged with the operation name and device id.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;

class InstrumentsMessageHandler2 implements ExperideviceLibrary.on_instruments_message {

    private final String name;
    final AppLauncher launcher;

    InstrumentsMessageHandler2(AppLauncher launcher, String name) {
        this.launcher = launcher;
        this.name = name;
    }

    /**
     * Type 1 is logged as info, type 2 as error and any other type as debug. A null pointer is
     * ignored, and 0 is returned in every case.
     */
    @Override
    public int apply(int type, Pointer data) {
        if (data != null) {
            switch (type) {
                case 1: // notification
                    AppLauncher._log.info("Received notification during " + name + " device id: " + launcher.deviceId + ": " + data.getString(0));
                    break;
                case 2: // error
                    AppLauncher._log.error("Error during " + name + " device id: " + launcher.deviceId + ": " + data.getString(0));
                    break;
                default:
                    AppLauncher._log.debug("Received message during " + name + " device id: " + launcher.deviceId + ": " + data.getString(0));
                    break;
            }
        }
        return 0;
    }
}
