/*
 * Native callback for launch output. It only logs each message at debug level under the launcher's
 * logger, tagged with the device id, and it ignores the type argument.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;

final class LaunchOutputListener implements ExperideviceLibrary.on_instruments_message {

    //##########################################################################
    // Instance Fields 
    //##########################################################################

    private IosAppLauncher owner;

    //##########################################################################
    // Constructors 
    //##########################################################################

    LaunchOutputListener(IosAppLauncher owner) {
        this.owner = owner;
    }

    //##########################################################################
    // Overridden Methods 
    //##########################################################################

    public final int apply(int t, Pointer message) {
        // Null messages are skipped, and 0 is returned in every case.
        if (message != null) {
            IosAppLauncher._log.debug("Launched app on " + owner.udid + ": " + message.getString(0));
        }
        return 0;
    }

}
