/*
 * Uninstalls one app by bundle id through the native library. Failure is reported through a
 * one-element array supplied by the caller, not through an exception or the return value. call
 * always returns null, so callers read errorMessage[0] afterwards.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.Callable;

final class AppUninstallTask implements Callable<Object> {

    //##########################################################################
    // Instance Fields
    //##########################################################################

    private String udid, bundleId;

    /**
     * Shared with the caller. Only index 0 is written, and only when the uninstall returns a
     * nonzero result.
     */
    private String[] errorMessage;

    //##########################################################################
    // Constructors
    //##########################################################################

    AppUninstallTask(String udid, String bundleId, String[] errorMessage) {
        this.udid = udid;
        this.bundleId = bundleId;
        this.errorMessage = errorMessage;
    }

    //##########################################################################
    // Overridden Methods
    //##########################################################################

    public final Object call() {
        final PointerByReference ref = new PointerByReference();
        int res = ExperideviceLibrary.experi_uninstall_app(udid, bundleId, ref);
        Pointer p = ref.getValue();
        String err = null;
        // The native side may hand back an error string. It is copied into a Java String before
        // experifree releases the native memory, so err stays usable after the free.
        if (p != null) {
            err = p.getString(0);
            ExperideviceLibrary.experifree(p);
        }
        if (res != 0) {
            // A nonzero result with no native text falls back to a generic message.
            if (err == null) {
                errorMessage[0] = "Could not uninstall application.";
            }
            else {
                errorMessage[0] = err;
            }
        }
        return null;
    }

}
