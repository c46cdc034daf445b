/*
 * Receives log lines from the native library and writes them to a logger named for native output.
 * Type 0 maps to error, 1 to info and any other value to debug. run does no work of its own: it
 * sleeps one hour at a time until an exception ends it.
 */
package com.torlelin.device.ios;

import com.torlelin.License.ImageStudioHelpers;
import com.sun.jna.Pointer;

import org.apache.log4j.Logger;

public final class NativeLogPoller extends Thread implements ExperideviceLibrary.log_message {

    //##########################################################################
    // Static Fields
    //##########################################################################

    private static Logger _log = org.apache.log4j.Logger
            .getLogger("com.torlelin.device.ios.IphoneUtils.MyLoggerFromNative");

    //##########################################################################
    // Overridden Methods
    //##########################################################################

    public final void apply(int type, Pointer str) {
        // Both a Java null and Pointer.NULL are ignored.
        if (str == null || str == Pointer.NULL) {
            return;
        }
        if (type == 0) {
            _log.error(str.getString(0));
        }
        else {
            if (type == 1) {
                _log.info(str.getString(0));
            }
            else {
                _log.debug(str.getString(0));
            }
        }
    }

    public final void run() {
        _log.info("MyLoggerFromNative started");
        try {
            // The loop's only exit is an exception, which is logged at info level.
            while (true) {
                ImageStudioHelpers.sleep(1000 * 60 * 60);
            }
        }
        catch (Exception ex) {
            _log.info("MyLoggerFromNative exiting");
        }

    }
}
