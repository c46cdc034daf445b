/*
 * Uninstalls an app by bundle id through the native library and reports failure through
 * errorHolder[0]. Unlike InstallAppTask it takes no device lock. On failure it stores the native
 * error text as is, using a generic message only when no text came back.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.Callable;

final class UninstallAppTask implements Callable<Void> {
    final String deviceId;
    final String bundleId;
    final String[] errorHolder;

    UninstallAppTask(String deviceId, String bundleId, String[] errorHolder) {
        this.deviceId = deviceId;
        this.bundleId = bundleId;
        this.errorHolder = errorHolder;
    }

    @Override
    public Void call() {
        PointerByReference pointer = new PointerByReference();
        String zError = null;
        int resultCode = ExperideviceLibrary.experi_uninstall_app(deviceId, bundleId, pointer);
        // The native string is copied before experifree releases it.
        final Pointer pref = pointer.getValue();
        if (pref != null) {
            zError = pref.getString(0);
            ExperideviceLibrary.experifree(pref);

        }
        if (resultCode != 0) {
            if (zError == null) {
                errorHolder[0] = "Could not uninstall application.";
            } else {
                errorHolder[0] = zError;
            }
        }
        return null;
    }
}
