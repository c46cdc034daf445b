package com.torlelin.device.ios;

import com.sun.jna.Pointer;

/**
 * Logs the messages that the native instruments connection of a device reports: notifications at
 * info level, errors at error level, anything else at debug level.
 */
class InstrumentsMessageHandler implements ExperideviceLibrary.on_instruments_message {

    final InstrumentsConnection connection;

    InstrumentsMessageHandler(InstrumentsConnection connection) {
        this.connection = connection;
    }

    @Override
    public int apply(int type, Pointer data) {
        if (data != null) {
            switch (type) {
                case 1: // notification
                    InstrumentsConnection._log.info("Instruments notification from device " + connection.deviceId + ": " + data.getString(0));
                    break;
                case 2: // error
                    InstrumentsConnection._log.error("Instruments error from device " + connection.deviceId + ": " + data.getString(0));
                    break;
                default:
                    InstrumentsConnection._log.debug("Instruments message from device " + connection.deviceId + ": " + data.getString(0));
                    break;
            }
        }
        return 0;
    }
}
